/*
 * Turns touch gestures on one email row into sliding bars and thread actions. onTouch follows each
 * gesture from down to up: short, still taps become clicks, a held press fires a long click after
 * the platform timeout, vertical drags are handed back to the scrolling parent, and horizontal
 * drags slide either a quick bar (which on release runs the preferred archive or trash) or an
 * action bar whose icons the constructor picks from the current label. Most removal actions go
 * through showDelayedAction, which shows a confirmation with undo on the quick bar and sets
 * isActionPending so touches are ignored, then fades the row out before the real action runs. Bar
 * positions are held in RelativeLayout margins, and the open and visible flags that the slide
 * methods share are all reset together by closeSliders.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.Cancelable;
import com.zalroria.boomerang.async.DelayedAction;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.http.util.TextUtils;

public class EmailItemGestureDetector implements View.OnTouchListener {
    private String threadId;
    private float downX;
    private float downY;
    /**
     * Time of the last ACTION_DOWN; null once the gesture has ended, so an up or cancel with no
     * matching down does nothing.
     */
    private Date downTime;
    /**
     * Stays true only while every move of the gesture keeps both axes within slop; the row counts
     * as clicked only if it is still true on release.
     */
    private boolean wasSmallMove;
    /**
     * Set once a gesture is judged to be a vertical scroll, and kept for the rest of that gesture,
     * so further moves no longer slide the bars.
     */
    private boolean ignoreMovements;
    private View item;
    private View quickBar;
    private boolean isQuickBarOpen;
    /**
     * While true, onTouch ignores every event, so the row can't be swiped again while a
     * confirmation with undo is showing.
     */
    private boolean isActionPending;
    /**
     * slop is the touch slop for small moves; pageSlop is the larger paging slop, which scales the
     * distances needed to open a bar.
     */
    private float slop;
    private float pageSlop;
    private boolean isActionBarOpen;
    private View actionBar;
    /**
     * Tracks which side a bar is being revealed from: the left flag is set by rightward drags in
     * slideFromLeft, the right flag by leftward drags in slideFromRight.
     */
    private boolean isLeftSliderVisible;
    private boolean isRightSliderVisible;
    private EmailItemBuilder.EmailItemPreferences preferences;
    private EmailItemListener listener;
    /**
     * Every icon id the action bar can hold; showIcons hides all 14 before showing a subset, so
     * each icon set below fully replaces the last.
     */
    private static final int[] all = new int[] {
            R.id.email_item_action_reschedule,
            R.id.email_item_action_returnnow,
            R.id.email_item_action_sendnow,
            R.id.email_item_action_skipnext,
            R.id.email_item_action_cancel,
            R.id.email_item_action_archive,
            R.id.email_item_action_trash,
            R.id.email_item_action_move_to_inbox,
            R.id.email_item_action_permanently_delete,
            R.id.email_item_action_disard_draft,
            R.id.email_item_action_boomerang,
            R.id.email_item_action_label,
            R.id.email_item_action_read,
            R.id.email_item_action_star, };
    private static final int[] defaultIcons = new int[] {
            R.id.email_item_action_archive,
            R.id.email_item_action_label,
            R.id.email_item_action_read,
            R.id.email_item_action_star,
            R.id.email_item_action_boomerang,
            R.id.email_item_action_trash, };
    private static final int[] spamTrashIcons = new int[] {
            R.id.email_item_action_move_to_inbox,
            R.id.email_item_action_permanently_delete,
            R.id.email_item_action_label,
            R.id.email_item_action_read, };
    private static final int[] draftIcons = new int[] {
            R.id.email_item_action_disard_draft,
            R.id.email_item_action_read, };
    private static final int[] sendLaterIcons = new int[] {
            R.id.email_item_action_reschedule,
            R.id.email_item_action_sendnow,
            R.id.email_item_action_cancel,
            R.id.email_item_action_label,
            R.id.email_item_action_read,
            R.id.email_item_action_star, };
    private static final int[] returnLaterIcons = new int[] {
            R.id.email_item_action_reschedule,
            R.id.email_item_action_returnnow,
            R.id.email_item_action_cancel,
            R.id.email_item_action_label,
            R.id.email_item_action_read,
            R.id.email_item_action_star, };
    private static final int[] recurringIcons = new int[] {
            R.id.email_item_action_skipnext,
            R.id.email_item_action_cancel,
            R.id.email_item_action_label,
            R.id.email_item_action_read,
            R.id.email_item_action_star, };
    private String inlineManageType = null; // send-later, return-later, recurring, multiple
    /**
     * Id of the first scheduled email found in the thread, passed to the reschedule, now, skip and
     * cancel actions.
     */
    private EmailId scheduledEmailId = null;

    /**
     * The long-click runnable while it is waiting; set back to null when it fires, which makes
     * cancelLongClick a no-op from then on.
     */
    private Runnable pendingLongClick;

    public EmailItemGestureDetector(String threadId, View item, EmailItemListener listener,
            EmailItemBuilder.EmailItemPreferences preferences) {
        // Read from the row's own context because the slop values depend on screen density.
        this.slop = ViewConfiguration.get(item.getContext()).getScaledTouchSlop();
        this.pageSlop = ViewConfiguration.get(item.getContext()).getScaledPagingTouchSlop();
        this.threadId = threadId;
        this.listener = listener;
        this.preferences = preferences;
        this.item = item;
        this.quickBar = item.findViewById(R.id.email_item_quickbar_slider);
        this.actionBar = item.findViewById(R.id.email_item_action_slider);
        // Pushes both bars off screen and clears all flags before the row is first shown.
        closeSliders();
        final EmailItemActionBarGestureDetector barGestures = new EmailItemActionBarGestureDetector(
                this, item.getContext());
        actionBar.setOnTouchListener(barGestures);
        // The label being listed picks the action icons: drafts, spam or trash, and the two
        // Boomerang folders each get their own set, and every other label gets the default set.
        String labelName = this.listener.getLabelName();
        if ("\\Draft".equals(labelName)) {
            showIcons(draftIcons, barGestures);
        } else if ("\\Spam".equals(labelName) || "\\Trash".equals(labelName)) {
            showIcons(spamTrashIcons, barGestures);
        } else if ("Boomerang".equals(labelName) || "Boomerang-Outbox".equals(labelName)) {
            // Boomerang folders hold scheduled mail, so the icons depend on the thread's schedule
            // data, which is loaded asynchronously; the action bar starts with whatever icons the
            // layout shows until that result arrives.
            showInlineManageIcons(threadId, barGestures);
        } else {
            showIcons(defaultIcons, barGestures);
        }
        ImageButton quickBarClose = (ImageButton) quickBar
                .findViewById(R.id.email_item_quickbar_undo);
        quickBarClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo hands the thread id back to the actions and then closes the bars;
                // closeSliders also clears isActionPending, so the row takes touches again.
                EmailItemGestureDetector.this.listener.getActions().onUndoAction(
                        EmailItemGestureDetector.this.threadId);
                App.getTracker().sendEvent("Quick bar", "Undo clicked");
                closeSliders();
            }
        });
        ImageButton starButton = item.findViewById(R.id.email_item_star);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleStar();
                App.getTracker().sendEvent("Email Item", "Star toggle");
            }
        });
        ImageButton label = item.findViewById(R.id.email_item_action_label);
        // In the unified inbox the label action is hidden from the row.
        if (Locator.isUnifiedInbox()) {
            label.setVisibility(View.GONE);
        }
        // Outlook accounts use a move-to-folder icon for the label action.
        if (Preferences.getCurrentAccountType() == AccountType.OUTLOOK) {
            label.setImageResource(R.drawable.move_folder);
        }
    }

    private void setupLongClick(View child) {
        // Posts a long click that fires only if the finger stays down for the platform long-press
        // timeout; cancelLongClick removes it sooner when the finger moves or lifts.
        child.postDelayed(pendingLongClick = new Runnable() {
            @Override
            public void run() {
                pendingLongClick = null;
                listener.onLongClick(threadId);
            }
        }, ViewConfiguration.getLongPressTimeout());
    }

    private void cancelLongClick(View child) {
        if (pendingLongClick == null)
            return;
        // Puts back the normal or selected background in place of the touch highlight set on
        // ACTION_DOWN.
        boolean selected = listener.getSelectedThreadIds().contains(threadId);
        child.setBackgroundColor(ThemeManager.getEmailItemBackgroundColor(selected));
        child.removeCallbacks(pendingLongClick);
    }

    private void showInlineManageIcons(String threadId, EmailItemActionBarGestureDetector listener) {
        // In the unified inbox each thread belongs to its own account, so the storage is looked up
        // by the thread's email address; otherwise the current account's storage is used.
        StorageFacade store = Locator.isUnifiedInbox() ? Locator
                .getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId))
                : Locator.getStorageFacade();

        store.getThreadById(threadId).fromLocal(new AsyncResult<EmailThread>() {

            @Override
            public void onResult(EmailThread threadResult) {
                // The first email with return-later, send-later or recurring data sets the icon
                // set, type and id, checked in that order. A second scheduled email switches the
                // type to "multiple" and stops, leaving the first email's icons. For example, a
                // thread with a return-later email followed by a send-later email shows
                // return-later icons, but its actions only open the ambiguity dialog.
                for (Email email : threadResult.getEmails()) {
                    ScheduledEmailData scheduleData = email.getScheduleData();
                    if (inlineManageType == null) {
                        if (scheduleData.hasReturnLater()) {
                            showIcons(returnLaterIcons, listener);
                            inlineManageType = "return-later";
                            scheduledEmailId = email.getId();
                        } else if (scheduleData.hasSendLater()) {
                            showIcons(sendLaterIcons, listener);
                            inlineManageType = "send-later";
                            scheduledEmailId = email.getId();
                        } else if (scheduleData.hasRecurring()) {
                            showIcons(recurringIcons, listener);
                            inlineManageType = "recurring";
                            scheduledEmailId = email.getId();
                        }
                    } else if (scheduleData.hasReturnLater() || scheduleData.hasSendLater()
                            || scheduleData.hasRecurring()) {
                        inlineManageType = "multiple";
                        break;
                    }
                }
                // No scheduled email was found, so the thread falls back to the default icons.
                if (TextUtils.isEmpty(inlineManageType)) {
                    showIcons(defaultIcons, listener);
                }
            }
        });

    }

    /**
     * Hides all known icons, then shows and wires only the requested ones, so the visible set
     * always matches which even after an earlier call.
     */
    private void showIcons(int[] which, EmailItemActionBarGestureDetector listener) {
        for (final int icon : all) {
            actionBar.findViewById(icon).setVisibility(View.GONE);
        }
        for (final int icon : which) {
            final View view = actionBar.findViewById(icon);
            view.setVisibility(View.VISIBLE);
            view.setOnTouchListener(listener);
        }
    }

    public boolean isUnRead() {
        // Reads the in-memory thread from the current account's storage, not the per-email storage
        // used for the unified inbox.
        EmailThread emailThread = Locator.getStorageFacade().getThreadById(threadId).fromMemory();
        return emailThread.hasUnReadEmail();
    }

    public boolean isStarred() {
        EmailThread emailThread = Locator.getStorageFacade().getThreadById(threadId).fromMemory();
        return emailThread.hasStarredEmail();
    }

    /**
     * Wraps action so that the row shows its confirmation and undo at once, ignores touches while
     * pending, and fades out before action's own execute runs.
     */
    private DelayedAction showDelayedAction(int confirmationLabelId, final DelayedAction action) {
        isActionPending = true;
        showConfirmation(confirmationLabelId);
        quickBar.findViewById(R.id.email_item_quickbar_undo).setVisibility(View.VISIBLE);
        return new DelayedAction() {
            @Override
            protected void onResult(Object r) {
                // Results are passed through unchanged.
                action.result(r);
            }

            @Override
            protected void onCancel() {
                // On cancel the pending flag is cleared so the row responds to touches again
                // before the inner action is cancelled.
                isActionPending = false;
                action.cancel();
            }

            @Override
            protected void onExecute() {
                isActionPending = false;
                // The real action runs only in onAnimationEnd, so the row finishes its 300 ms fade
                // before it is removed from the list.
                FadeUpAnimation a = new FadeUpAnimation(item);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        action.execute();
                    }
                });
                a.setFillAfter(true);
                a.setInterpolator(new AccelerateInterpolator());
                a.setDuration(300);
                item.setAnimation(a);
                item.startAnimation(a);
            }
        };
    }

    /**
     * Returns true only when the thread has more than one scheduled email; the dialog is shown
     * then, and the caller returns without doing anything.
     */
    private boolean showInlineActionErrorIfNecessary() {
        boolean showError = false;
        if (!TextUtils.isEmpty(inlineManageType)) {
            showError = "multiple".equals(inlineManageType);
            if (showError) {
                new AlertDialog.Builder(item.getContext())
                        .setMessage(R.string.email_list_inlinemange_abiguous_action)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }
        return showError;
    }

    public void onReschedule() {
        if (showInlineActionErrorIfNecessary()) {
            return;
        }
        // Marks the row pending and shows undo before handing over to the reschedule action,
        // without showing a confirmation text.
        isActionPending = true;
        quickBar.findViewById(R.id.email_item_quickbar_undo).setVisibility(View.VISIBLE);
        // Only send-later and return-later can be rescheduled; any other type, including recurring
        // or none, is reported to the tracker.
        if ("send-later".equals(inlineManageType)) {
            listener.getActions().onSendLaterReschedule(scheduledEmailId);
        } else if ("return-later".equals(inlineManageType)) {
            listener.getActions().onReturnLaterReschedule(scheduledEmailId);
        } else {
            App.getTracker().sendException("Unknown inline manage type: " + inlineManageType, false);
        }
    }

    public void onReturnNow() {
        if (showInlineActionErrorIfNecessary()) {
            return;
        }
        // The confirmation is shown at once, and the delayed action fades the row and removes it
        // when the return-now action runs it.
        DelayedAction action = showDelayedAction(R.string.email_list_returnlater_now_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onReturnLaterNow(threadId, scheduledEmailId, action);
    }

    public void onSendNow() {
        if (showInlineActionErrorIfNecessary()) {
            return;
        }
        DelayedAction action = showDelayedAction(R.string.email_list_sendlater_now_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onSendLaterNow(threadId, scheduledEmailId, action);
    }

    public void onSkipNext() {
        if (showInlineActionErrorIfNecessary()) {
            return;
        }
        isActionPending = true;
        quickBar.findViewById(R.id.email_item_quickbar_undo).setVisibility(View.VISIBLE);
        showConfirmation(R.string.email_list_recurring_skipnext_confirmation);
        // Skipping keeps the row: onExecute refreshes its state instead of removing it, and
        // onResult receives the updated email.
        listener.getActions().onRecurringSkipNext(threadId, scheduledEmailId, new DelayedAction() {

            @Override
            protected void onResult(Object r) {
                Email newEmail = (Email) r;
                ScheduledEmailData data = newEmail.getScheduleData();
                // A toast with the next run date is shown only if the email is still recurring
                // after the skip.
                if (!data.hasRecurring())
                    return;
                Date nextExecution = data.getRecurring().getNext();
                InAppNotification.showToast(R.string.schedule_data_next_message_sent_on,
                        Dates.recipientInfoTable.format(nextExecution));
            }

            @Override
            protected void onCancel() {
                isActionPending = false;
            }

            @Override
            protected void onExecute() {
                isActionPending = false;
                listener.onItemStateChange(threadId);
            }
        });
    }

    public void onCancel() {
        if (showInlineActionErrorIfNecessary()) {
            return;
        }
        isActionPending = true;
        quickBar.findViewById(R.id.email_item_quickbar_undo).setVisibility(View.VISIBLE);
        // Confirmation text chosen by type: return-later is the default, replaced for send-later
        // and recurring.
        int message = R.string.email_list_returnlater_never_confirmation;
        if ("send-later".equals(inlineManageType)) {
            message = R.string.email_list_sendlater_never_confirmation;
        } else if ("recurring".equals(inlineManageType)) {
            message = R.string.email_list_recurring_cancelled_confirmation;
        }
        DelayedAction action = showDelayedAction(message, new DelayedAction() {
            @Override
            protected void onExecute() {
                listener.onItemRemoved(threadId);
            }

            @Override
            protected void onCancel() {
            }
        });
        // The same type selects the cancel action; with no known type only a tracker event is
        // sent.
        if ("send-later".equals(inlineManageType)) {
            listener.getActions().onSendLaterNever(threadId, scheduledEmailId, action);
        } else if ("return-later".equals(inlineManageType)) {
            listener.getActions().onReturnLaterNever(threadId, scheduledEmailId, action);
        } else if ("recurring".equals(inlineManageType)) {
            listener.getActions().onRecurringCancel(threadId, scheduledEmailId, action);
        } else {
            App.getTracker().sendException("Unknown inline manage type: " + inlineManageType, false);
        }
    }

    /**
     * Archive, trash, permanent delete, discard and move to inbox all follow one pattern: show a
     * confirmation with undo, then remove the row from the list when the action runs.
     */
    public void onArchive() {
        DelayedAction action = showDelayedAction(R.string.email_list_archived_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onArchive(threadId, action);
    }

    public void onTrashed() {
        DelayedAction action = showDelayedAction(R.string.email_list_deleted_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onTrash(threadId, action);
    }

    public void onPermanentDeleted() {
        DelayedAction action = showDelayedAction(R.string.email_list_permanently_deleted_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onPermanentDelete(threadId, action);
    }

    public void onDiscardDraft() {
        DelayedAction action = showDelayedAction(R.string.email_list_draft_discarded_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        // Drafts are discarded by a DraftId built from the thread id.
        listener.getActions().onDraftDiscard(new DraftId(threadId), action);
    }

    public void onMovedtoInbox() {
        DelayedAction action = showDelayedAction(R.string.email_list_move_to_inbox_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onExecute() {
                        listener.onItemRemoved(threadId);
                    }

                    @Override
                    protected void onCancel() {
                    }
                });
        listener.getActions().onMoveToInbox(threadId, action);
    }

    /**
     * Like showDelayedAction, but the lifetime comes from the Cancelable: when it reports false on
     * expiry only the pending flag is cleared, leaving the bar as it is; when it reports true the
     * undo button is hidden and both bars close.
     */
    public void showCancelableAction(int confirmationLabelId, Cancelable cancelable) {
        isActionPending = true;
        showConfirmation(confirmationLabelId);
        ImageButton quickBarClose = (ImageButton) quickBar
                .findViewById(R.id.email_item_quickbar_undo);
        quickBarClose.setVisibility(View.VISIBLE);
        cancelable.addOnExpires(new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (!result) {
                    isActionPending = false;
                    return;
                }
                quickBar.findViewById(R.id.email_item_quickbar_undo).setVisibility(View.INVISIBLE);
                closeSliders();
            }
        });
    }

    public void onToggleStar() {
        // The row is refreshed at once, before the result comes back, and refreshed again only if
        // the callback reports false, so it shows the stored state after a failure.
        listener.getActions().onToggleStar(threadId, new AsyncResult<Boolean>() {

            @Override
            public void onResult(Boolean result) {
                if (!result)
                    listener.onItemStateChange(threadId);
            }
        });
        listener.onItemStateChange(threadId);
        closeSliders();
    }

    public void onToggleRead() {
        listener.getActions().onToggleRead(threadId, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (!result) {
                    listener.onItemStateChange(threadId);
                }
            }
        });
        listener.onItemStateChange(threadId);
        closeSliders();
    }

    public void onBoomerang() {
        listener.getActions().onBoomerang(threadId);
    }

    public void onLabel() {
        final ImageButton relabel = item.findViewById(R.id.email_item_action_label);
        if (Preferences.getCurrentAccountType() == AccountType.OUTLOOK) {
            relabel.setImageResource(R.drawable.move_folder);
        }
        // Disabled until the label dialog closes, so a second tap can't open another dialog.
        relabel.setEnabled(false);
        listener.getActions().onLabel(threadId, new LabelDialogListener() {
            @Override
            public void onRelabel(List<String> result) {
                StorageFacade store = Locator.getStorageFacade();
                EmailThread emailThread = store.getThreadById(threadId).fromMemory();
                Set<String> labels = emailThread.getLabels();
                String labelName = listener.getLabelName();
                // The row leaves the list when the current label can be removed by this account
                // and the thread no longer has it; for example, taking the listed label off the
                // thread removes the row.
                boolean shouldRemove = store.getAccountCapabilities().canRemoveLabel(labelName)
                        && !labels.contains(labelName);
                if (shouldRemove) {
                    listener.onItemRemoved(threadId);
                }
                closeSliders();
            }

            @Override
            public void onLabel(List<String> result) {
            }

            @Override
            public void onServerResponse(List<String> labels, boolean success) {
            }

            @Override
            public void onClose(List<String> labels) {
                relabel.setEnabled(true);
            }

            @Override
            public void onMove(List<String> result) {
            }
        });
    }

    /**
     * Opens the action bar from its configured side as if the finger had moved 2500 px, far enough
     * to pass the open threshold; returns whether it is now open.
     */
    public boolean openActionSlider() {
        if (preferences.showActionBarFromLeft()) {
            setActionBarOffset(0, 2500);
        } else if (preferences.showActionBarFromRight()) {
            setActionBarOffset(0, -2500);
        }
        return isActionBarOpen;
    }

    /**
     * Positions v by margins for a rightward drag: margins (-width, width) are fully hidden and
     * (0, 0) fully shown. A drag of diff follows the finger as leftMargin = diff - width; for
     * example, width 1000 and diff 300 give margins (-700, 700). It opens past pages paging slops,
     * or past two when the finger is within one paging slop of the right edge. A negative
     * currentX, as in closeSliders, pushes the bar well past hidden.
     */
    private boolean slideFromLeft(View v, float downX, float currentX, int pages) {
        final int widgetSize = item.getWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int diff = Math.round(currentX - downX);
        // Visible only while the drag is rightward and within the row's width.
        isLeftSliderVisible = diff > 0 && diff <= widgetSize;
        // slider is hidden, a drag to the left can be ignored
        if (widgetSize > 0 && lp.rightMargin >= widgetSize && diff < 0) {
            return false;
        }
        // if small move, ignore
        if (widgetSize > 0 && lp.rightMargin >= widgetSize && diff < slop) {
            return false;
        }
        // With pages 0, as in showConfirmation, any positive distance opens; the bar is then
        // snapped to (0, 0) at once instead of animated. For example, slideFromLeft(quickBar, 0,
        // width, 0) gives diff = width, so the quick bar is shown fully.
        boolean open = diff > pages * pageSlop || (diff > 2 * pageSlop && widgetSize - currentX < pageSlop);
        if (open && pages != 0) {
            // When opening by a drag, the animation starts from the current drag position and
            // finishes at (0, 0).
            v.startAnimation(new SlideOpenAnimation(v, diff, widgetSize, "left"));
        } else {
            lp.leftMargin = -widgetSize + (open ? widgetSize : diff);
            lp.rightMargin = widgetSize - (open ? widgetSize : diff);
            v.setLayoutParams(lp);
        }
        return open;
    }

    /**
     * Mirror of slideFromLeft for leftward drags: diff is negative, leftMargin = width + diff, so
     * width 1000 and diff -300 give margins (700, -700). It opens past pages paging slops, or past
     * two when the finger is within one paging slop of the left edge.
     */
    private boolean slideFromRight(View v, float downX, float currentX, int pages) {
        final int widgetSize = item.getWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int diff = Math.round(currentX - downX);
        isRightSliderVisible = -diff > 0 && -diff <= widgetSize;
        // slider is hidden, a drag to the right can be ignored
        if (widgetSize > 0 && lp.leftMargin >= widgetSize && -diff < 0) {
            return false;
        }
        // if small move, ignore
        if (widgetSize > 0 && lp.leftMargin >= widgetSize && -diff < slop) {
            return false;
        }
        boolean open = -diff > pages * pageSlop || (-diff > 2 * pageSlop && currentX < pageSlop);
        if (open && pages != 0) {
            v.startAnimation(new SlideOpenAnimation(v, diff, widgetSize, "right"));
        } else {
            lp.leftMargin = widgetSize + (open ? widgetSize : diff);
            lp.rightMargin = -widgetSize - (open ? widgetSize : diff);
            v.setLayoutParams(lp);
        }
        return open;
    }

    /**
     * Animates a bar from its drag offset to fully open in 50 ms by changing its margins on each
     * frame; sign -1 is a bar coming from the left, 1 from the right.
     */
    private class SlideOpenAnimation extends Animation {
        private View view;
        private int width;
        private int offset;
        private int sign;
        RelativeLayout.LayoutParams params;

        public SlideOpenAnimation(View view, int offset, int width, String from) {
            this.view = view;
            this.width = width;
            this.offset = offset;
            this.sign = "left".equals(from) ? -1 : 1;
            params = (RelativeLayout.LayoutParams) this.view.getLayoutParams();
            setFillAfter(true);
            setInterpolator(new AccelerateInterpolator());
            setDuration(50);
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cleared on end because fill-after keeps the animation attached, and the last
                    // frame has already set the margins to (0, 0).
                    SlideOpenAnimation.this.view.clearAnimation();
                }
            });
            this.view.setAnimation(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation trans) {
            float factor = (1.0f - interpolatedTime);
            // At time 0 this equals the margins the slide methods set for offset; at time 1 both
            // are 0. For example, from the left with width 1000 and offset 300 it runs from (-700,
            // 700) to (0, 0).
            params.leftMargin = Math.round((sign * width + offset) * factor);
            params.rightMargin = Math.round((-sign * width - offset) * factor);
            view.setLayoutParams(params);
        }

        @Override
        public boolean willChangeBounds() {
            // Margins change the layout, so the bounds change on every frame.
            return true;
        }
    }

    /**
     * A bar revealed from the right comes from a leftward swipe and uses that preference, and the
     * reverse for the left; if both flags are set, the left one wins because it is checked last.
     */
    private void onQuickBarOpen() {
        String action = null;
        if (isRightSliderVisible)
            action = preferences.getLeftSwipeAction();
        if (isLeftSliderVisible)
            action = preferences.getRightSwipeAction();
        if ("delete".equals(action)) {
            onTrashed();
        } else if ("archive".equals(action)) {
            onArchive();
        } else {
            App.getTracker().sendException("Unknown quick bar action type: " + action, false);
        }
    }

    /**
     * Returns the string id of the swipe action for the visible side, or -1 when no side is
     * visible or the action is neither delete nor archive.
     */
    private int getQuickBarActionText() {
        String action = null;
        if (isRightSliderVisible)
            action = preferences.getLeftSwipeAction();
        else if (isLeftSliderVisible)
            action = preferences.getRightSwipeAction();
        else
            return -1;
        if (action.equals("delete"))
            return R.string.email_item_trash;
        else if (action.equals("archive"))
            return R.string.email_item_archive;
        return -1;
    }

    /**
     * Maps the quick bar's action text to its confirmation text, passing on -1 when there is none.
     */
    private int getQuickBarConfirmationText() {
        switch (getQuickBarActionText()) {
            case R.string.email_item_archive:
                return R.string.email_list_archived_confirmation;
            case R.string.email_item_trash:
                return R.string.email_list_deleted_confirmation;
            default:
                return -1;
        }
    }

    private void showConfirmation(final int confirmationLabelId) {
        // Open the quick bar and show the confirmation text
        closeActionBar();
        // Opening with pages 0 snaps the quick bar fully into view at once; see slideFromLeft.
        isQuickBarOpen = slideFromLeft(quickBar, 0, item.getWidth(), 0);
        ((TextView) quickBar.findViewById(R.id.email_item_quickbar_text))
                .setText(confirmationLabelId);

    }

    private void setQuickBarOffset(float downX, float currentX) {
        // Once either bar has opened, the rest of the gesture no longer moves the quick bar.
        if (isQuickBarOpen || isActionBarOpen) {
            return;
        }
        if (currentX > downX && preferences.showQuickBarFromLeft()) {
            isQuickBarOpen = slideFromLeft(quickBar, downX, currentX, 7);
            // The other side's flag is cleared so that onQuickBarOpen reads the side of the
            // current drag.
            isRightSliderVisible = false;
        } else
        if (currentX < downX && preferences.showQuickBarFromRight()) {
            isQuickBarOpen = slideFromRight(quickBar, downX, currentX, 7);
            isLeftSliderVisible = false;
        }
        int confirmationLabelId = getQuickBarConfirmationText();
        if (confirmationLabelId > -1) {
            ((TextView)quickBar.findViewById(R.id.email_item_quickbar_text)).setText(confirmationLabelId);
        }
        // track the opening of the quick bar
        int labelId = getQuickBarActionText();
        // Only an open quick bar with a known action is reported to the tracker.
        if (isQuickBarOpen && labelId > -1) {
            String label = "Open " + App.getContext().getString(labelId);
            App.getTracker().sendEvent("Quick bar", label);
        }
    }
    
    private void setActionBarOffset(float downX, float currentX) {
        // Same guard as for the quick bar, so only one of the two bars opens per gesture until
        // closeSliders runs.
        if (isActionBarOpen || isQuickBarOpen) {
            return;
        }
        if (currentX > downX && preferences.showActionBarFromLeft()) {
            // The action bar opens at five paging slops, while the quick bar needs seven.
            isActionBarOpen = slideFromLeft(actionBar, downX, currentX, 5);
        } else if (currentX < downX && preferences.showActionBarFromRight()) {
            isActionBarOpen = slideFromRight(actionBar, downX, currentX, 5);
        }
        if (isActionBarOpen) {
            listener.getActions().onOpenActionSlider(threadId);
            App.getTracker().sendEvent("Display Actions Bar", "Open");
        }
    }
    
    public EmailItemListener getEmailItemListener() {
        return listener;
    }

    /**
     * Clears the visibility flags only for the sides the action bar uses, so a quick bar flag on
     * the other side survives, and always notifies that the slider closed.
     */
    private void closeActionBar() {
        isActionBarOpen = false;
        if (preferences.showActionBarFromLeft()) {
            isLeftSliderVisible = false;
        }
        if (preferences.showActionBarFromRight()) {
            isRightSliderVisible = false;
        }
        // A currentX of -2500 slides the bar far off to the left; when it is already hidden,
        // slideFromLeft returns at once.
        slideFromLeft(actionBar, 0, -2500, 10);
        listener.getActions().onCloseActionSlider(threadId);
    }

    public void closeSliders() {
        // The close notification is sent only if the action bar was open, unlike in
        // closeActionBar.
        if (isActionBarOpen) {
            listener.getActions().onCloseActionSlider(threadId);
        }
        isActionPending = false;
        isActionBarOpen = false;
        isQuickBarOpen = false;
        isRightSliderVisible = false;
        isLeftSliderVisible = false;
        slideFromLeft(actionBar, 0, -2500, 10);
        slideFromLeft(quickBar, 0, -2500, 10);
    }

    public boolean isSliderOpen() {
        return isLeftSliderVisible || isRightSliderVisible || isQuickBarOpen || isActionBarOpen;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isActionPending) {
            return false; // when action pending, we ignore all events
        }
        // The mask drops the pointer index bits so that multi-touch variants match the plain
        // action constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch first closes any action bar left open on another row.
                listener.removeLastActionBar();
                boolean selected = listener.getSelectedThreadIds().contains(threadId);
                if (!selected) {
                    v.setBackgroundColor(ThemeManager.getCurrentTouchHighlightColor());
                }
                downX = event.getX();
                downY = event.getY();
                downTime = new Date();
                wasSmallMove = true;
                ignoreMovements = false;
                setupLongClick(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // downX is NaN after an up or cancel, so moves arriving after the gesture has
                // ended are ignored.
                if (ignoreMovements || Float.isNaN(downX)) {
                    break;
                }
                // allow swiping left and right, up and down only for vertical scrolling
                final float currentX = event.getX();
                final float currentY = event.getY();
                final int diffX = Math.round(currentX - downX);
                final int diffY = Math.round(currentY - downY);

                // The quick bar is tried before the action bar on each move, with the same start
                // point.
                if (!isQuickBarOpen)
                    setQuickBarOffset(downX, currentX);
                if (!isActionBarOpen)
                    setActionBarOffset(downX, currentX);
                wasSmallMove = wasSmallMove && Math.abs(diffX) < slop && Math.abs(diffY) < slop;
                if (!wasSmallMove) {
                    cancelLongClick(v);
                }
                // Counts as a vertical scroll when the finger has moved more than one slop
                // vertically but less than two slops horizontally; once set, it stays set until
                // the next down.
                ignoreMovements = ignoreMovements || (Math.abs(diffY) > slop && Math.abs(diffX) < slop * 2);
                if (ignoreMovements) {
                    // A partly dragged action bar snaps back, but an open quick bar is left in
                    // place.
                    if (!isQuickBarOpen)
                        closeSliders();
                    break;
                } else if (Math.abs(diffX) > slop * 2) {
                    // horizontal swipe: keep the parent from taking over the touch events
                    item.getParent().requestDisallowInterceptTouchEvent(true);
                    // Records this row so that the next touch on any row can close its action bar
                    // through removeLastActionBar.
                    listener.saveOpenedActionBar(this);
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (downTime != null) {
                    cancelLongClick(v);
                    Date onTouch = downTime;
                    long timeSpan = (new Date()).getTime() - onTouch.getTime();
                    // a cancel event never counts as a click
                    if (wasSmallMove && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL) {
                        // A tap counts as a click only if it lasted at least 5 ms and ended before
                        // the long-press timeout; for example, a 120 ms still tap clicks, while a
                        // hold that reached the timeout has already fired the long click.
                        if (5 <= timeSpan && timeSpan < ViewConfiguration.getLongPressTimeout()) {
                            listener.onClick(threadId);
                        }
                    }
                    // Releasing with the quick bar open runs its swipe action; an open action bar
                    // stays open; otherwise any partly dragged bar snaps back.
                    if (isQuickBarOpen || isActionBarOpen) {
                        if (isQuickBarOpen) {
                            onQuickBarOpen();
                        }

                    } else {
                        closeSliders();
                    }
                    // Marks the gesture as ended for the NaN check on move and the null check
                    // here.
                    downX = Float.NaN;
                    downTime = null;
                }
                break;
            default:
                Log.d("touch", "default -- " + event.getAction());
                break;
        }
        // During a vertical scroll the parent is allowed to intercept again, so the list can
        // scroll.
        if (ignoreMovements) {
            if (item.getParent() != null) {
                item.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // The event is consumed unless the gesture has turned into a vertical scroll.
        return !ignoreMovements;
    }
}
