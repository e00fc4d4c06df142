package com.zalroria.boomerang.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.BoomerangActivity;
import com.zalroria.boomerang.ComposeEmailActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.StorageFacade;

/**
 * Changes what is scheduled on an email: send later, return later (at a time or a place) and
 * recurring messages. Sending or returning now and cancelling go to the email's account at once
 * and give back the updated email; rescheduling opens BoomerangActivity for a result
 * (App.EDIT_REQUEST_CODE), which the activity hands to storage when it comes back. The EmailId
 * forms read the email from local storage first.
 */
public class ScheduledEmailActionListener {
    private final FragmentActivity activity;

    public ScheduledEmailActionListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * In the unified inbox the email's own account, otherwise the current one.
     */
    private StorageFacade getStorage(EmailId emailId) {
        return Locator.isUnifiedInbox() ? Locator.getStorageByEmailId(emailId) : Locator.getStorageFacade();
    }

    private void withEmail(EmailId emailId, AsyncResult<Email> action) {
        getStorage(emailId).getEmailById(emailId).fromLocal(action);
    }

    public void sendLaterReschedule(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    sendLaterReschedule(email);
                }
            }
        });
    }

    public void sendLaterReschedule(Email email) {
        if (!email.getScheduleData().hasSendLater()) {
            return;
        }
        startReschedule(email, "send-later", email.getScheduleData().getSendLater().toBundle(), false);
    }

    public void returnLaterReschedule(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    returnLaterReschedule(email);
                }
            }
        });
    }

    public void returnLaterReschedule(Email email) {
        if (!email.getScheduleData().hasReturnLater()) {
            return;
        }
        startReschedule(email, "return-later", email.getScheduleData().getReturnLater().toBundle(), false);
    }

    /**
     * Picks a new place for a location reminder: BoomerangActivity goes straight to the map.
     */
    public void returnLaterRelocate(Email email) {
        if (!email.getScheduleData().hasReturnLater()) {
            return;
        }
        startReschedule(email, "return-later", email.getScheduleData().getReturnLater().toBundle(), true);
    }

    private void startReschedule(Email email, String type, Bundle boomerang, boolean relocate) {
        Intent intent = new Intent(activity, BoomerangActivity.class);
        intent.putExtra(BoomerangActivity.BOOMERANG_TYPE, type);
        intent.putExtra(BoomerangActivity.EMAIL_ID, email.getId().toBundle());
        intent.putExtra(BoomerangActivity.EDIT_BOOMERANG, boomerang);
        if (relocate) {
            intent.putExtra(BoomerangActivity.RELOCATE, true);
        }
        activity.startActivityForResult(intent, App.EDIT_REQUEST_CODE);
    }

    public Email sendLaterNow(Email email) {
        return getStorage(email.getId()).sendLaterNow(email);
    }

    public void sendLaterNow(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    sendLaterNow(email);
                }
            }
        });
    }

    public Email sendLaterNever(Email email) {
        return getStorage(email.getId()).sendLaterNever(email);
    }

    public void sendLaterNever(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    sendLaterNever(email);
                }
            }
        });
    }

    public Email returnLaterNow(Email email) {
        return getStorage(email.getId()).returnLaterNow(email);
    }

    public void returnLaterNow(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    returnLaterNow(email);
                }
            }
        });
    }

    public Email returnLaterNever(Email email) {
        return getStorage(email.getId()).returnLaterNever(email);
    }

    public void returnLaterNever(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    returnLaterNever(email);
                }
            }
        });
    }

    /**
     * A location reminder returns now, as if the place had been reached.
     */
    public Email returnLaterHere(Email email) {
        return getStorage(email.getId()).returnLaterHere(email);
    }

    /**
     * A location reminder is dropped.
     */
    public Email returnLaterNowhere(Email email) {
        return getStorage(email.getId()).returnLaterNowhere(email);
    }

    /**
     * The result gets the email with its next run once the server has answered.
     */
    public void recurringSkipNext(EmailId emailId, final AsyncResult<Email> result) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    getStorage(email.getId()).recurringSkipNext(email, result);
                }
            }
        });
    }

    public void recurringCancel(EmailId emailId) {
        withEmail(emailId, new AsyncResult<Email>() {
            @Override
            public void onResult(Email email) {
                if (email != null) {
                    getStorage(email.getId()).recurringCancel(email);
                }
            }
        });
    }

    /**
     * Opens the scheduled message in compose to change its text or recipients.
     */
    public void showEditMessage(Email email) {
        Intent intent = new Intent(activity, ComposeEmailActivity.class);
        intent.putExtra(ComposeEmailActivity.EDIT_BOOMERANG, email.getId().toBundle());
        activity.startActivity(intent);
    }

    /**
     * Edits the notes of a return-later; onUpdate gets the email with the saved notes.
     */
    public void showEditNotes(Email email, AsyncResult<Email> onUpdate) {
        EditNotesDialogFragment dialog = new EditNotesDialogFragment();
        Bundle args = new Bundle();
        args.putBundle("email-id", email.getId().toBundle());
        dialog.setArguments(args);
        dialog.setOnUpdate(onUpdate);
        dialog.show(activity.getSupportFragmentManager(), "Edit notes");
    }
}
