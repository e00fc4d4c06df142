package com.zalroria.boomerang.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

import java.util.SortedSet;

/**
 * The builder used to inflate the ListView rows with new email item layouts
 */
public class EmailItemBuilder {
    /**
     * savedPrefs follows the user's swipe settings. displayActionsPrefs makes both swipe
     * directions show the action bar.
     */
    private static final EmailItemPreferences savedPrefs = new EmailItemPreferences();
    private static final EmailItemPreferences displayActionsPrefs = new EmailItemPreferences("show_action_bar", "show_action_bar");

    /**
     * These strings are resolved once, when the class loads.
     */
    private static final String NO_SUBJECT = App.getContext().getString(R.string.email_item_no_subject);
    private static final String UNREAD_TEXT = App.getContext().getString(R.string.email_item_unread);
    private static final String READ_TEXT = App.getContext().getString(R.string.email_item_read);

    /**
     * Holds a copy of the swipe preferences in memory, updated whenever the shared preferences change
     */
    public static class EmailItemPreferences {
        private String leftSwipeAction, rightSwipeAction;
        private SharedPreferences.OnSharedPreferenceChangeListener listener;

        public EmailItemPreferences() {
            leftSwipeAction = Preferences.getLeftSwipeAction();
            rightSwipeAction = Preferences.getRightSwipeAction();
            // The listener reloads both actions on any preference change, whatever the key.
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                	leftSwipeAction = Preferences.getLeftSwipeAction();
                	rightSwipeAction = Preferences.getRightSwipeAction();
                }
            };
            // SharedPreferences holds listeners only weakly, so the listener field is what keeps
            // this registration alive.
            Preferences.getDefaultSettings().registerOnSharedPreferenceChangeListener(listener);
        }

        /**
         * Fixed values with no listener, so these never follow preference changes.
         */
        public EmailItemPreferences(String leftSwipeAction, String rightSwipeAction) {
            this.leftSwipeAction = leftSwipeAction;
            this.rightSwipeAction = rightSwipeAction;
        }

        public String getLeftSwipeAction() {
            return leftSwipeAction;
        }

        public String getRightSwipeAction() {
            return rightSwipeAction;
        }

        /**
         * Determines if the right swipe action is archive or delete
         *
         * @return true if the quick bar should be shown from the left
         */
        public boolean showQuickBarFromLeft() {
            // Both swipe actions must be non-null. A right swipe reveals from the left, hence the
            // naming.
            return rightSwipeAction.equals("archive")
                    || rightSwipeAction.equals("delete");
        }

        /**
         * Determines if the left swipe action is archive or delete
         *
         * @return true if the quick bar should be shown from the right
         */
        public boolean showQuickBarFromRight() {
            return leftSwipeAction.equals("archive")
                    || leftSwipeAction.equals("delete");
        }
        
        /**
         * Determines if the right swipe action shows the action bar
         *
         * @return true if the action bar should be shown from the left
         */
        public boolean showActionBarFromLeft() {
            return rightSwipeAction.equals("show_action_bar");
        }

        /**
         * Determines if the left swipe action shows the action bar
         *
         * @return true if the action bar should be shown from the right
         */
        public boolean showActionBarFromRight() {
            return leftSwipeAction.equals("show_action_bar");
        }
    }

    private EmailItemListener listener;
    private LayoutInflater inflater;
    private final int layout;

    public EmailItemBuilder(Context context, EmailItemListener listener) {
        this(context, listener, false);
    }

    /**
     * Instantiates a new email item builder.
     *
     * @param context the context
     * @param listener the listener
     * @param isNarrow whether to use the narrow item layout
     */
    public EmailItemBuilder(Context context, EmailItemListener listener, boolean isNarrow) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.layout = isNarrow ? R.layout.email_list_item_narrow : R.layout.email_list_item;
    }

    /**
     * Builds the item.
     *
     * @param thread the thread
     * @param selected whether the item is selected within the list
     * @return the view
     */
    public View buildItem(EmailThread thread, boolean selected) {
        // A view inflated with no parent has null layout params, so recycleView's reset block is
        // skipped for fresh rows.
        View view = inflater.inflate(layout, null);

        // set text fonts on creation
        TextView sender = view.findViewById(R.id.email_item_from);
        TextView subject = view.findViewById(R.id.email_item_subject);
        TextView preview = view.findViewById(R.id.email_item_preview);
        TextView timestamp = view.findViewById(R.id.email_item_date);
        TextView emailCount = view.findViewById(R.id.email_item_thread_indicator);
        Fonts.makeRegular(sender);
        Fonts.makeRegular(preview);
        Fonts.makeRegular(timestamp);
        Fonts.makeBold(subject);
        Fonts.makeRegular(emailCount);
        Fonts.makeBold((TextView) view.findViewById(R.id.email_item_quickbar_text));

        // Fresh and reused rows share one fill path, so a row looks the same either way.
        return recycleView(view, thread, selected);
    }

    /**
     * Inserts content of the email into an existing view.
     * @param view the email item view container.
     * @param thread the thread
     * @param selected whether the item is selected within the list
     * @return the view
     */
    public View recycleView(View view, EmailThread thread, boolean selected) {
        // get all the needed views references
        final ImageView unreadIndicator = view.findViewById(R.id.email_item_unread);
        final ImageButton markReadButton = view.findViewById(R.id.email_item_action_read);
        final ImageButton starThreadButton = view.findViewById(R.id.email_item_action_star);
        final ImageButton starThreadIndicator = view.findViewById(R.id.email_item_star);
        final TextView subjectView = view.findViewById(R.id.email_item_subject);
        final TextView previewView = view.findViewById(R.id.email_item_preview);
        final TextView fromView = view.findViewById(R.id.email_item_from);
        final TextView timestampView = view.findViewById(R.id.email_item_date);
        final TextView emailCountView = view.findViewById(R.id.email_item_thread_indicator);
        final ImageView scheduleIcon = view.findViewById(R.id.email_item_schedule_icon);
        final ImageView attachIcon = view.findViewById(R.id.email_item_attach_icon);

        // does the email thread have an unread message?
        boolean markRead = thread.hasUnReadEmail();

        // markRead is true when the thread has an unread email.
        final int markReadDrawable = markRead ? R.drawable.quick_bar_read : R.drawable.quick_bar_unread;
        markReadButton.setImageResource(markReadDrawable);
        unreadIndicator.setContentDescription(markRead ? UNREAD_TEXT : READ_TEXT);

        // set colors
        int backgroundColor = ThemeManager.getEmailItemBackgroundColor(selected);
        int textColor = ThemeManager.getEmailItemTextColor(markRead);
        int unreadDrawable = ThemeManager.getEmailItemUnReadIndicator(markRead);

        view.setBackgroundColor(backgroundColor);
        subjectView.setTextColor(textColor);
        previewView.setTextColor(textColor);
        fromView.setTextColor(textColor);
        timestampView.setTextColor(textColor);
        emailCountView.setTextColor(textColor);
        unreadIndicator.setImageResource(unreadDrawable);

        // set star in the item and in the quick bar
        if (thread.hasStarredEmail()) {
            starThreadIndicator.setImageResource(R.drawable.email_item_star_full);
            starThreadButton.setImageResource(R.drawable.quick_bar_star_full);
        } else {
            starThreadIndicator.setImageResource(R.drawable.email_item_star_empty);
            starThreadButton.setImageResource(R.drawable.quick_bar_star_empty);
        }

        // Show attachment icon if applicable
        attachIcon.setVisibility(thread.hasAttachment() ? View.VISIBLE : View.GONE);

        // last email is the preview
        SortedSet<Email> emails = thread.getEmails();
        // The thread must hold at least one email, or last() throws. The last email in sort order
        // is the one shown.
        final String previewContent = emails.last().getPreview();
        if (!previewView.getText().equals(previewContent)) {
            previewView.setText(previewContent);
        }

        // email count for thread
        int emailCount = thread.getEmailCount();
        // Cleared for single-email threads so a reused row drops an old count.
        if (emailCount > 1) {
            emailCountView.setText("(" + String.valueOf(emailCount) + ")");
        } else {
            emailCountView.setText("");
        }

        // show the icon for a scheduled or reminder
        int scheduledIcon = R.drawable.transparent;
        for (Email email : emails) {
            ScheduledEmailData msg = email.getScheduleData();
            if (msg.hasReturnLater()) {
                scheduledIcon = msg.getReturnLater().hasLocationCondition() ? R.drawable.scheduled_email_returnlater_location : R.drawable.scheduled_email_returnlater_time;
                break;
            } else if (msg.hasSendLater()) {
                scheduledIcon = R.drawable.scheduled_email_sendlater;
                break;
            } else if (msg.hasRecurring()) {
                scheduledIcon = R.drawable.scheduled_email_recurring;
                break;
            }
        }

        scheduleIcon.setImageResource(scheduledIcon);

        Email email = emails.last();

        if (email.getFrom() != null) {
            fromView.setText(email.getFrom().getName());
        } else {
            fromView.setText("");
        }

        String subject = email.getSubject();
        String preview = email.getPreview();

        if (TextUtils.isEmpty(subject)) {
            subject = NO_SUBJECT;
        }

        if (TextUtils.isEmpty(preview)) {
            preview = "";
        }

        // Subject is capped at 100 characters and preview at 175.
        if (subject.length() > 100) {
            subject = subject.substring(0, 100);
        }

        if (preview.length() > 175) {
            preview = preview.substring(0, 175);
        }

        // For Gmail accounts every "Recurring: " is moved to one leading prefix, e.g. "Re:
        // Recurring: Standup" becomes "Recurring: Re: Standup". In the unified inbox the account
        // is found from the thread's address.
        if ((Locator.isUnifiedInbox() ? Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(thread.getThreadId())) : Locator.getStorageFacade()).getAccountType() == AccountType.GMAIL && !subject.isEmpty() &&
                subject.contains("Recurring: ")) {
            subject = "Recurring: " + subject.replace("Recurring: ", "");
        }

        subjectView.setText(subject);
        previewView.setText(preview);

        String timestamp = Dates.formatDateForMessageListView(email.getThreadSortDate());
        timestampView.setText(timestamp);

        EmailItemPreferences prefs;
        String labelName = listener.getLabelName();
        // In these three labels both swipes show the action bar, whatever the user's swipe
        // settings are.
        if ("\\Spam".equals(labelName) || "\\Trash".equals(labelName) || "\\Draft".equals(labelName)) {
            prefs = displayActionsPrefs;
        } else {
            prefs = savedPrefs;
        }

        // set up the gesture detector and attach it to the view as a listener
        View eventView = view;
        // Each bind creates a new detector that replaces the row's old touch listener.
        EmailItemGestureDetector detector = new EmailItemGestureDetector(email.getThreadId(), eventView, listener, prefs);
        eventView.setOnTouchListener(detector);

        // The tags let other code get the thread id and detector back from the view.
        eventView.setTag(R.id.EMAIL_ITEM_THREAD_ID, thread.getThreadId());
        eventView.setTag(R.id.EMAIL_ITEM_GESTURE_DETECTOR, detector);

        // Only rows that were attached before have layout params. Their height and alpha are reset
        // in case earlier use changed them.
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // setAlpha exists only from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(1f);
            }
            // force a redraw of the recycled view
            view.requestLayout();
            view.refreshDrawableState();
        }
        return view;
    }
}
