/*
 * Supplies the rows of a widget's message list. The constructor reads the widget id and that
 * widget's account and row limit from the shared widget preferences, and onCreate and
 * onDataSetChanged start an asynchronous fetch of the account's inbox threads. When the fetch
 * answers, inPlaceReplace merges the result into the threads list under its lock, and if the list
 * changed the host is told to reload its rows. getViewAt turns one thread into a row through
 * recycleView and attaches a fill-in intent naming the account, thread and latest email. The
 * unread-only setting is reread on each fetch, while the account and row limit stay as read at
 * construction.
 */
package com.zalroria.boomerang.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * prefs is static, so all factory instances share it. Each updateWidgetListView reads
     * unreadOnly from its own widget's setting.
     */
    private static SharedPreferences prefs;
    private boolean unreadOnly;
    /**
     * These three strings are resolved once, when the class loads, through App.getContext().
     */
    private static final String NO_SUBJECT = App.getContext().getString(R.string.email_item_no_subject);
    private static final String UNREAD_TEXT = App.getContext().getString(R.string.email_item_unread);
    private static final String READ_TEXT = App.getContext().getString(R.string.email_item_read);

    private Context context;

    /**
     * Row limit from max_emails_id_<id>; it is 0 when that key was never written, which makes
     * getCount return 0.
     */
    private int maxEmails;
    private String emailAddress;
    private int appWidgetId;

    /**
     * Guarded by synchronizing on the list itself in the fetch callback, getCount and getViewAt;
     * onCreate replaces it with an empty list.
     */
    private ArrayList<EmailThread> threads = new ArrayList<>();

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d("AppWidgetId", String.valueOf(appWidgetId));

        prefs = context.getSharedPreferences("com.zalroria.boomerang.widget", Context.MODE_PRIVATE);
        // Read only here, so later changes to these keys take effect only in a new factory.
        emailAddress = prefs.getString("email_id_" + appWidgetId, null);
        maxEmails = prefs.getInt("max_emails_id_" + appWidgetId, 0);

        this.context = context;
    }

    /**
     * Only updates the threads that are different between what was in oldList and newList.
     * @param oldList the List that gets modified in place
     * @param newList the new List that oldList will be matched up to
     */
    private void inPlaceReplace(List<EmailThread> oldList, List<EmailThread> newList) {
        // With unreadOnly set, threads without unread mail are first removed from newList itself,
        // so the caller's list is changed too.
        if (unreadOnly) {
            List<EmailThread> toRemoveRead = new LinkedList<>();
            for (EmailThread thread : newList) {
                if (!thread.hasUnReadEmail()) {
                    toRemoveRead.add(thread);
                }
            }
            newList.removeAll(toRemoveRead);
        }

        // Membership is decided by EmailThread's equals and hashCode.
        Set<EmailThread> newSet = new HashSet<>(newList);
        // remove old items not in the new list
        List<EmailThread> toRemove = new LinkedList<>();
        for (EmailThread thread : oldList) {
            if (!newSet.contains(thread)) {
                toRemove.add(thread);
            }
        }
        // After this step every thread left in oldList also appears in newList.
        oldList.removeAll(toRemove);

        // put the new list in place
        for (int i = 0; i < newList.size(); i++) {
            // Walks the newList positions, keeping oldList[0..i-1] equal to newList[0..i-1]. A
            // differing slot is filled by swapping in the thread from later in oldList, or by
            // inserting it when absent, which shifts the rest right. For example, with old [A,B,C]
            // and new [B,D], A and C go and old is [B]; i=0 matches, and i=1 is past the end so D
            // is appended, giving [B,D]. When neither list repeats a thread, oldList ends equal to
            // newList.
            if (i < oldList.size()) {
                EmailThread oldListThread = oldList.get(i);
                EmailThread newListThread = newList.get(i);
                if (!oldListThread.equals(newListThread)) {
                    // indexOf returns the first equal thread; with no repeats it lies after i, so
                    // the swap leaves the matched prefix alone.
                    int indexOfReplacement = oldList.indexOf(newListThread);
                    if (indexOfReplacement == -1) {
                        oldList.add(i, newListThread);
                    } else {
                        EmailThread oldPosThread = oldList.get(i);
                        oldList.set(i, oldList.get(indexOfReplacement));
                        oldList.set(indexOfReplacement, oldPosThread);
                    }
                }
            } else {
                // add new emails in the spot where we mapped
                oldList.add(i, newList.get(i));
            }
        }
    }

    private void updateWidgetListView() {
        Log.d("WidgetRemoteViewsFactory", "updateWidgetListView");
        // Reread on every fetch, so a changed unread setting applies from the next update on.
        unreadOnly = prefs.getBoolean("unread_id_" + appWidgetId, false);

        // Asks the account's storage for the threads under the label passed here. fromQuickest
        // delivers them to onResult, and a null result is ignored, leaving the current rows as
        // they are.
        Locator.getStorageFacade(emailAddress).getThreadsByLabel("\\Inbox").fromQuickest(
                new AsyncResult<List<EmailThread>>() {
                    @Override
                    public void onResult(final List<EmailThread> newThreads) {
                        if (newThreads != null) {
                            boolean changed;
                            synchronized (threads) {
                                // A copy taken before the merge lets equals tell whether the merge
                                // changed anything.
                                List<EmailThread> shown = new ArrayList<>(threads);
                                inPlaceReplace(threads, newThreads);
                                changed = !shown.equals(threads);
                            }
                            // The answer may come after the host has read the rows, so a change
                            // asks it to read them again.
                            if (changed) {
                                // The host then calls onDataSetChanged, which fetches again; when
                                // that fetch brings the same threads, changed stays false and no
                                // further notice goes out.
                                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
                            }
                        }
                    }
                });
    }

    @Override
    public int getCount() {
        synchronized (threads) {
            // Caps the rows at the configured limit: with a limit of 15, 40 threads give 15 rows
            // and 3 threads give 3.
            return Math.min(maxEmails, threads.size());
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new RemoteViews is built per call, so any field recycleView leaves unset shows the
        // layout's default.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_row);
        EmailThread thread = null;
        int size;
        synchronized (threads) {
            size = threads.size();
            // The list can shrink between getCount and this call; a position past the end gets the
            // plain row and an exception report with the position and size.
            if (position < size) {
                thread = threads.get(position);
            }
        }
        if (thread != null) {
            rv = recycleView(rv, thread);
            Bundle extras = new Bundle();
            String threadId = thread.getThreadId();
            // The latest email's id, taken as the last element of getEmails().
            EmailId emailId = thread.getEmails().last().getId();

            extras.putString("com.zalroria.boomerang.NotificationHandlerActivity.email", emailAddress);
            extras.putString("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
            // The host merges this fill-in intent into the click template set for the list, so
            // only per-row extras go here.
            extras.putBundle("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());

            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            rv.setOnClickFillInIntent(R.id.widget_row, fillInIntent);
        } else {
            App.getTracker().sendException("WidgetView: invalid thread pos: "+position+"/"+size, false);
        }
        return rv;
    }

    /**
     * Manages the email list view and updates it accordingly
     * @param rv remote view to manipulate
     * @param thread the email thread
     */
    public RemoteViews recycleView(RemoteViews rv, EmailThread thread) {
        // Only the text colors and the indicator depend on unread state; the background color is
        // always requested with false.
        boolean isUnread = thread.hasUnReadEmail();

        int backgroundColor = ThemeManager.getEmailItemBackgroundColor(false, emailAddress);
        int textColor = ThemeManager.getEmailItemTextColor(isUnread, emailAddress);
        int unreadIndicator = ThemeManager.getEmailItemUnReadIndicator(isUnread, emailAddress);

        rv.setTextColor(R.id.email_item_subject, textColor);
        rv.setTextColor(R.id.email_item_preview, textColor);
        rv.setTextColor(R.id.email_item_from, textColor);
        rv.setTextColor(R.id.email_item_date, textColor);
        rv.setTextColor(R.id.email_item_thread_indicator, textColor);
        rv.setImageViewResource(R.id.email_item_unread, unreadIndicator);
        rv.setInt(R.id.widget_row, "setBackgroundColor", backgroundColor);

        // Set the unread icon
        if (isUnread) {
            rv.setInt(R.id.email_item_unread, "setImageResource", unreadIndicator);
        }

        // The unread icon gets a content description only above API 13.
        if (Build.VERSION.SDK_INT > 13) {
            rv.setContentDescription(R.id.email_item_unread,
                    isUnread ? UNREAD_TEXT : READ_TEXT);
        }

        Email email = thread.getEmails().last();
        String previewText = email.getPreview();
        // Overwritten below by the trimmed preview.
        rv.setTextViewText(R.id.email_item_preview, previewText);
        int threadCount = thread.getEmailCount();
        // Threads with several emails show "(n)" and cap the sender at 23 characters; for example,
        // a 30-character name keeps its first 20 characters plus "...".
        if (threadCount > 1) {
            rv.setTextViewText(R.id.email_item_thread_indicator, "(" + String.valueOf(threadCount)
                    + ")");
            if (email.getFrom() != null) {
                String from = email.getFrom().getName();
                // guesstimate at what will fit
                if (from.length() > 23) {
                    from = from.substring(0, 20) + "...";
                }
                rv.setTextViewText(R.id.email_item_from, from);
            }
        } else {
            rv.setTextViewText(R.id.email_item_thread_indicator, "");
            // A single email shows the full sender name and clears the count; a null sender leaves
            // the name at the layout default.
            if (email.getFrom() != null) {
                rv.setTextViewText(R.id.email_item_from, email.getFrom().getName());
            }
        }

        String subject = email.getSubject();
        String preview = email.getPreview();

        // An empty or null subject falls back to NO_SUBJECT, and an empty preview becomes "".
        if (TextUtils.isEmpty(subject)) {
            subject = NO_SUBJECT;
        }

        if (TextUtils.isEmpty(preview)) {
            preview = "";
        }

        // put max lengths on the subject and preview
        if (subject.length() > 100) {
            // The subject is cut to 100 characters and the preview to 175.
            subject = subject.substring(0, 100);
        }
        if (preview.length() > 175) {
            preview = preview.substring(0, 175);
        }

        rv.setTextViewText(R.id.email_item_subject, subject);
        rv.setTextViewText(R.id.email_item_preview, preview);
        // The date shown is the thread sort date of the latest email, formatted by Dates.
        rv.setTextViewText(R.id.email_item_date, Dates.formatDateForMessageListView(email.getThreadSortDate()));

        return rv;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds is false, so the host does not track a thread across
        // reordering.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the widget_row layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
        Log.d("WidgetRemoteViewsFactory", "onCreate");
        // Starts from an empty list, so a first fetch that returns threads counts as a change and
        // triggers a reload.
        threads = new ArrayList<>();
        updateWidgetListView();
    }

    @Override
    public void onDataSetChanged() {
        Log.d("WidgetRemoteViewsFactory", "onDataSetChanged");
        // The fetch reports through a callback; a change it brings is announced to the host.
        updateWidgetListView();
    }

    @Override
    public void onDestroy() {
    }
}
