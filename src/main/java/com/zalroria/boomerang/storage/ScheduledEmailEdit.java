package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.conditions.TimeCondition;

/**
 * A draft that edits a message already scheduled to be sent. Saving it sends the edited message
 * in place of the scheduled one (see ScheduledEmailEditRequest), at the same scheduled time.
 */
public class ScheduledEmailEdit extends DraftedEmail {
    private final EmailId editingEmailId;

    /**
     * Edits a scheduled message whose content is not at hand; the draft starts empty.
     */
    public ScheduledEmailEdit(EmailId editingEmailId) {
        super();
        this.editingEmailId = editingEmailId;
    }

    /**
     * Starts from the scheduled message's content and send-later time.
     */
    public ScheduledEmailEdit(Email email) {
        super(email);
        this.editingEmailId = email.getId();
        if (email.getScheduleData() != null && email.getScheduleData().hasSendLater()) {
            setSendLater(email.getScheduleData().getSendLater());
        }
    }

    public EmailId getEditingEmailId() {
        return editingEmailId;
    }

    @Override
    public boolean isFromScheduledEmail() {
        return true;
    }

    /**
     * The draft's fields, plus the send-later time of the scheduled message when it is known,
     * in the same form as a new scheduled send.
     */
    @Override
    public void serialize(PostData postData) {
        super.serialize(postData);
        if (hasSendLater() && getSendLater().hasTimeCondition()) {
            TimeCondition timeCondition = getSendLater().getTimeCondition();
            postData.put("sendLaterDate", timeCondition.getDate().getTime());
            postData.put("sendLaterCondition", timeCondition.isIfNoReply() ? "True" : "False");
        }
    }
}
