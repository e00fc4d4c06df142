/*
 * Runs thread and draft actions (archive, trash, permanent delete, draft discard, move to inbox,
 * star, spam, read, labels, Boomerang scheduling) against the storage facade for the thread's
 * account. Some actions run only immediately, and some can also run after a delay that can be
 * undone. Immediate variants pick the facade, start the storage call, show a toast on failure and
 * pass the success flag to the caller's callback. Delayed variants wrap the caller's DelayedAction
 * and hand it to addDelayedAction. That method schedules it on the DelayManager and records its
 * Cancelable with a confirmation string id in a map keyed by thread id, where onUndoAction,
 * getPendingAction and hasPendingActionOn find it. Scheduling operations are forwarded to a
 * ScheduledEmailActionListener, and dialogs are started through a weakly held activity.
 */
package com.zalroria.boomerang.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.BoomerangActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.Cancelable;
import com.zalroria.boomerang.async.DelayManager;
import com.zalroria.boomerang.async.DelayedAction;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.InAppNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queue up actions to make in the storage facade, with an undo
 */
public class EmailActionListener {

    /**
     * Passed to the label dialog as isFromThreadView. It is false until setThreadViewDialogFlag
     * changes it, and it stays as set for all later onLabel calls.
     */
    private boolean threadViewDialogSource = false;
    /**
     * Held weakly so pending async callbacks don't keep a finished activity alive. Callbacks that
     * find it cleared return without opening anything.
     */
    private final WeakReference<FragmentActivity> activityRef;
    /**
     * Receives the return-later, send-later and recurring operations. Both constructors create it
     * from the same activity.
     */
    private final ScheduledEmailActionListener scheduleActions;
    /**
     * Pending delayed actions keyed by thread id, or by the draft's toRepr() string for drafts.
     * There is at most one entry per key, and a newer action under the same key replaces the older
     * entry.
     */
    private final Map<String, NamedCancelable> cancelables;
    private final String currentLabel;
    /**
     * Set only by the three-argument constructor. addDelayedAction and onActionSliderOpen
     * dereference it, so every delayed action needs an instance built that way.
     */
    private DelayManager delayManager;
    /**
     * Also created only by the three-argument constructor, and the three slider methods need it.
     * Being a set, opening the same thread twice needs only one close to clear it.
     */
    private Set<String> openActionSliders;

    /**
     * Cancelable for undoing a delayed action, with its confirmation message
     */
    public static class NamedCancelable {
        /**
         * Resource id of the message shown for the pending action, e.g.
         * R.string.email_list_archived_confirmation for a delayed archive.
         */
        private final int stringId;
        private final Cancelable cancel;

        public NamedCancelable(int stringId, Cancelable cancel) {
            this.stringId = stringId;
            this.cancel = cancel;
        }

        public Cancelable getCancelable() {
            return cancel;
        }

        public int getStringId() {
            return stringId;
        }
    }

    /**
     * Leaves delayManager and openActionSliders null. An instance built here can run the immediate
     * actions, the dialogs and the reschedule forwards, but not the delayed or slider methods.
     */
    public EmailActionListener(FragmentActivity activity, String currentLabel) {
        this.activityRef = new WeakReference<FragmentActivity>(activity);
        this.scheduleActions = new ScheduledEmailActionListener(activity);
        this.cancelables = new HashMap<String, NamedCancelable>();
        this.currentLabel = currentLabel;
    }

    /**
     * Chains to the two-argument constructor, then adds the two fields the delayed and slider
     * methods need.
     */
    public EmailActionListener(FragmentActivity activity, String currentLabel, DelayManager delayManager) {
        this(activity, currentLabel);
        this.delayManager = delayManager;
        this.openActionSliders = new HashSet<String>();
    }

    /**
     * Only records state; nothing is scheduled or cancelled by opening or closing a slider.
     */
    public void onOpenActionSlider(String threadId) {
        openActionSliders.add(threadId);
    }

    public void onCloseActionSlider(String threadId) {
        openActionSliders.remove(threadId);
    }

    public boolean isActionSliderOpen(String threadId) {
        return openActionSliders.contains(threadId);
    }

    /**
     * Archive an email immediately, optionally running an action when it's done
     */
    public void onArchive(final String threadId, final AsyncResult<Boolean> action) {
        StorageFacade storageFacade;
        // In unified-inbox mode the facade is chosen by the email ThreadsManager records for the
        // thread; otherwise the default facade serves. The other thread actions repeat this
        // choice, except onLabel, which always uses the default facade.
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        storageFacade.archiveThread(threadId, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                // The failure toast is shown here, but the caller's callback still runs with the
                // same flag, so it sees both outcomes.
                if(!success) {
                    InAppNotification.showToast(R.string.error_archive_failed);
                }
                // The caller's callback is required; a null here would throw when the storage
                // result arrives.
                action.onResult(success);                
            }
        });
    }

    /**
     * Archive an email after a delay, which runs an action when the delay is canceled or executes
     */
    public void onArchive(final String threadId, final DelayedAction action) {
        // The archive waits in addDelayedAction. Until it fires, onUndoAction(threadId) cancels
        // it, and the wrapper forwards that as action.cancel().
        addDelayedAction(
                threadId,
                R.string.email_list_archived_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        // Starts the immediate archive, whose success later reaches action.result.
                        // action.execute() is called right after the request starts, without
                        // waiting for that result.
                        onArchive(threadId, new AsyncResult<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                action.result(success);
                            }
                        });
                        action.execute();
                    }
                }
        );
    }


    /**
     * Fade out the action bar after a delay, running the given action
     */
    public void onActionSliderOpen(final String threadId, final DelayedAction action) {
        // Goes straight to the DelayManager fade-out with 450 and is not stored in cancelables.
        // onUndoAction cannot cancel it, and hasPendingActionOn does not report it.
        delayManager.addFadeOutActionBar( action, 450 );
    }


    public void onUndoAction(String threadId) {
        // Nothing happens when no action is pending under the key, e.g. after it expired or if it
        // was never delayed.
        if (!cancelables.containsKey(threadId)) {
            return;
        }
        // The map entry is left in place here; only the expiry callback registered in
        // addDelayedAction removes it.
        cancelables.get(threadId).getCancelable().cancel();
    }

    /**
     * Delete a thread immediately, running optional action when it completes
     */
    public void onTrash(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        storageFacade.trashThread(threadId, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    InAppNotification.showToast(R.string.error_delete_failed);
                }
                result.onResult(success);                
            }
        });
    }    

    /**
     * Delete a thread after a delay, which runs an action when the delay is canceled or executes
     */
    public void onTrash(final String threadId, final DelayedAction action) {
        // While the trash waits, getPendingAction exposes R.string.email_list_deleted_confirmation
        // for the undo message.
        addDelayedAction(
                threadId,
                R.string.email_list_deleted_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        onTrash(threadId, new AsyncResult<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                action.result(success);
                            }
                        });
                        // As in the delayed archive, execute follows the start of the trash
                        // request, not its completion.
                        action.execute();
                    }
                }
        );
    }

    /**
     * Permanently delete a thread immediately, running an optional action when it's done
     */
    public void onPermanentDelete(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        // Failures reuse error_delete_failed, so the user sees the same toast as for a failed
        // trash.
        storageFacade.permanentlyDeleteThread(threadId, new AsyncResult<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    if(!success) {
                        InAppNotification.showToast(R.string.error_delete_failed);
                    }
                    result.onResult(success);                
                }
            });
    }

    /**
     * Permanently delete a thread after a delay, running an action when the delay is canceled or
     * executes
     */
    public void onPermanentDelete(final String threadId, final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_permanently_deleted_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        onPermanentDelete(threadId, new AsyncResult<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                action.result(success);
                            }
                        });
                        action.execute();
                    }
                }
        );
    }

    /**
     * Discard a draft immediately, and run an action when it's done
     */
    public void onDraftDiscard(final DraftId id, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            // The account is looked up from the draft's email id, since a draft has no thread id
            // parameter here.
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(id.getEmailId()));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        storageFacade.deleteDraft(id, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    InAppNotification.showToast(R.string.error_discard_draft_failed);
                }
                result.onResult(success);                
            }
        });
    }

    /**
     * Discard a draft, running an action when it's done or the delay is canceled
     */
    public void onDraftDiscard(final DraftId draftId, final DelayedAction action) {
        // Keyed by draftId.toRepr() instead of a thread id. Undo, getPendingAction and
        // hasPendingActionOn must be given that same string for a draft.
        addDelayedAction(
                draftId.toRepr(),
                R.string.email_list_draft_discarded_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }
    
                    @Override
                    protected void onExecute() {
                        onDraftDiscard(draftId, new AsyncResult<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                action.result(success);
                            }
                        });
                        // The discard request is already started here, and its success reaches
                        // action.result separately.
                        action.execute();
                    }
                }
        );
    }

    /**
     * Move an archived thread to the inbox, running an action when done
     */
    public void onMoveToInbox(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        storageFacade.moveToInboxThread(threadId, new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    InAppNotification.showToast(R.string.error_move_to_inbox_failed);
                }
                result.onResult(success);                
            }
        });
    }

    /**
     * Move an email to inbox after a delay, running an action when the delay is canceled or executes
     */
    public void onMoveToInbox(final String threadId, final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_move_to_inbox_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        onMoveToInbox(threadId, new AsyncResult<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                action.result(success);
                            }
                        });
                        // Runs once moveToInboxThread has been requested, independently of when
                        // its result arrives at action.result.
                        action.execute();
                    }
                }
        );
    }

    /**
     * Toggle a thread as starred and run an action when done
     */
    public void onToggleStar(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        // The direction is chosen from the thread as returned by fromMemory, not from a fresh
        // load.
        EmailThread thread = storageFacade.getThreadById(threadId).fromMemory();
        // Any starred email makes this an unstar of the thread. A thread of three emails with one
        // starred is unstarred; one with none starred is starred.
        final boolean unstar = thread.hasStarredEmail();
        AsyncResult<Boolean> callback = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    // The message matches the direction that was attempted.
                    InAppNotification.showToast(unstar ? R.string.error_unstar_failed : R.string.error_star_failed);
                }
                result.onResult(success);                
            }
        };
        if (unstar) {
            storageFacade.unstarThread(threadId, callback);
        } else {
            storageFacade.starThread(threadId, callback);
        }
    }

    /**
     * Toggle a thread as spam or not spam and run an action when done
     */
    public void onToggleSpam(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        EmailThread thread = storageFacade.getThreadById(threadId).fromMemory();
        // Flips the current spam state: a thread marked as spam is marked not spam, and an
        // unmarked one is marked spam.
        final boolean markAsSpam = !thread.isMarkedAsSpam();
        // The three-argument overload resolves the facade again by the same rule before acting.
        onToggleSpam(threadId, markAsSpam, result);
    }

    /**
     * Mark a thread as spam or not spam.  True=spam and
     * run an action when done
     */
    public void onToggleSpam(
            final String threadId, 
            final boolean markAsSpam, 
            final AsyncResult<Boolean> result) {

        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        AsyncResult<Boolean> callback = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    InAppNotification.showToast(markAsSpam ? R.string.error_mark_as_spam_failed : R.string.error_mark_as_unspam_failed);
                }
                result.onResult(success);                
            }
        };

        if (markAsSpam) {
            storageFacade.markAsSpamThread(threadId, callback);
        } else {
            storageFacade.markAsNotSpamThread(threadId, callback);
        }
    }

    /**
     * Toggle a thread as read (to unread) and run an action when done
     */
    public void onToggleRead(final String threadId, final AsyncResult<Boolean> result) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(
                    threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        EmailThread thread = storageFacade.getThreadById(threadId).fromMemory();
        // Any unread email means the whole thread is marked read; only when none is unread does
        // the thread become unread. For example, two read emails and one unread give markAsRead =
        // true.
        final boolean markAsRead = thread.hasUnReadEmail();
        onToggleRead(threadId, markAsRead, result);
    }

    /**
     * Mark a thread as read or not read.  True=read and
     * run an action when done
     */
    public void onToggleRead(
            final String threadId, 
            final boolean markAsRead, 
            final AsyncResult<Boolean> result) {

        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(
                    threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        AsyncResult<Boolean> callback = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if(!success) {
                    InAppNotification.showToast(markAsRead ? R.string.error_mark_as_read_failed : R.string.error_mark_as_unread_failed);
                }
                result.onResult(success);                
            }
        };

        if (markAsRead) {
            storageFacade.markAsReadThread(threadId, callback);
        } else {
            storageFacade.markAsUnReadThread(threadId, callback);
        }
    }

    /**
     * Trigger a Boomerang return later dialog for the latest email in thread
     */
    public void onBoomerang(final String threadId) {
        StorageFacade storageFacade;
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        // fromLocal delivers the thread through a callback, so the activity may be gone by then;
        // that is checked first.
        storageFacade.getThreadById(threadId).fromLocal(new AsyncResult<EmailThread>() {
                @Override
                public void onResult(EmailThread thread) {
                    FragmentActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }
                    // This local shadows the threadId parameter and holds the id of the email
                    // returned by getEmails().last(). That email id, not the thread id, goes into
                    // the intent.
                    EmailId threadId = thread.getEmails().last().getId();
    
                    Intent intent = new Intent(activity, BoomerangActivity.class);
                    // The type extra is the fixed string return-later. The email id travels as the
                    // Bundle produced by toBundle(), and both keys are prefixed with the
                    // activity's class name.
                    intent.putExtra("com.zalroria.boomerang.BoomerangActivity.Type", "return-later");
                    intent.putExtra("com.zalroria.boomerang.BoomerangActivity.EmailId", threadId.toBundle());
                    // The result comes back to the activity's onActivityResult under
                    // App.BOOMERANG_REQUEST_CODE.
                    activity.startActivityForResult(intent, App.BOOMERANG_REQUEST_CODE);                
                }
            });
    }

    /**
     * Trigger the dialog to add and remove labels from an email
     */
    public void onLabel(final String threadId, final LabelDialogListener listener) {
        // Labels come from the default facade even in unified-inbox mode, unlike the thread
        // actions above.
        Locator.getStorageFacade().getLabels(new AsyncResult<List<String>>() {
                @Override
                public void onResult(List<String> allLabels) {
                    FragmentActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }
    
                    // Copied into an ArrayList because Bundle.putStringArrayList takes that type.
                    ArrayList<String> labels = new ArrayList<String>(allLabels);
                    // The dialog accepts a list of thread ids; this path always sends exactly one.
                    ArrayList<String> threadIds = new ArrayList<String>();
                    threadIds.add(threadId);
                    Bundle args = new Bundle();
                    args.putStringArrayList("threadIds", threadIds);
                    args.putStringArrayList("labels", labels);
                    args.putString("currentLabel", currentLabel);
                    // Reads the flag when the labels arrive, so a setThreadViewDialogFlag call
                    // made in between takes effect.
                    args.putBoolean("isFromThreadView", threadViewDialogSource);
                    LabelDialogFragment fragment = new LabelDialogFragment();
                    fragment.setArguments(args);
                    fragment.setListener(listener);
                    FragmentHandler.add(
                            activity.getSupportFragmentManager(),
                            fragment, 
                            "Add label/move email dialog", 
                            true);
                }
            });
    }


    /**
     * Affects every later onLabel result until changed again.
     */
    public void setThreadViewDialogFlag(boolean threadViewDialogSource) {
        this.threadViewDialogSource = threadViewDialogSource;
    }


    // forward these actions to another listener
    public void onReturnLaterReschedule(EmailId email) {
        // Reschedules are forwarded at once with no undo entry. The now, never, skip and cancel
        // variants below go through addDelayedAction instead.
        scheduleActions.returnLaterReschedule(email);
    }

    public void onReturnLaterNow(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        // Keyed by threadId while the scheduled operation uses emailId, so undo and pending checks
        // use the thread id.
        addDelayedAction(
                threadId,
                R.string.email_list_returnlater_now_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        // No callback is passed, so this path calls only action.execute() and
                        // never action.result.
                        scheduleActions.returnLaterNow(emailId);
                        action.execute();
                    }
                }
        );
    }
    
    public void onReturnLaterNever(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_returnlater_never_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        scheduleActions.returnLaterNever(emailId);
                        action.execute();
                    }
                }
        );
    }

    public void onSendLaterReschedule(EmailId email) {
    	// Like onReturnLaterReschedule, this is forwarded immediately, without an undo window.
    	scheduleActions.sendLaterReschedule(email);
    }
    

    public void onSendLaterNow(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_sendlater_now_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        // As with onSendLaterNever and onRecurringCancel, no result is reported to
                        // action, only execute.
                        scheduleActions.sendLaterNow(emailId);
                        action.execute();
                    }
                }
        );
    }

    public void onSendLaterNever(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_sendlater_never_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        scheduleActions.sendLaterNever(emailId);
                        action.execute();
                    }
                }
        );
    }

    public void onRecurringSkipNext(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_recurring_skipnext_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        // The only scheduled operation here whose outcome is passed on. It hands
                        // an Email, not a Boolean, to action.result.
                        scheduleActions.recurringSkipNext(emailId, new AsyncResult<Email>() {
                            @Override
                            public void onResult(Email result) {
                                action.result(result);
                            }
                        });
                        action.execute();
                    }
                }
        );
    }

    public void onRecurringCancel(final String threadId, final EmailId emailId,
            final DelayedAction action) {
        addDelayedAction(
                threadId,
                R.string.email_list_recurring_cancelled_confirmation,
                new DelayedAction() {
                    @Override
                    protected void onCancel() {
                        action.cancel();
                    }

                    @Override
                    protected void onExecute() {
                        scheduleActions.recurringCancel(emailId);
                        action.execute();
                    }
                }
        );
    }

    /**
     * Add an action after a delay to the listener's queue
     */
    public Cancelable addDelayedAction(
            final String threadId,
            final int stringId,
            final DelayedAction action) {

        // 2000 is the undo window given to the DelayManager, compared with 450 for the slider
        // fade-out. The returned Cancelable both cancels the action and reports its expiry.
        Cancelable cancelable = delayManager.delay(action, 2000);
        // Replaces any entry already under this key. If thread T has a pending archive and a trash
        // is added for T, undo then cancels only the trash, while the archive stays scheduled
        // until its own expiry.
        cancelables.put(threadId, new NamedCancelable(stringId, cancelable));
        // The callback receives whether the action really executed, but removal does not depend on
        // that flag.
        cancelable.addOnExpires(new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean reallyExecuted) {
                // Removes the entry only while it still belongs to this action, so a newer action
                // put under the same key stays pending.
                NamedCancelable current = cancelables.get(threadId);
                // Compares by reference with the Cancelable created above. In the
                // archive-then-trash case, the archive's expiry finds the trash's Cancelable and
                // leaves the entry.
                if (current != null && current.getCancelable() == cancelable) {
                    cancelables.remove(threadId);
                }
            }
        });

        // Callers get the same Cancelable that onUndoAction would cancel, so they can cancel it
        // without the key.
        return cancelable;
    }

    /**
     * The action waiting to execute on the thread id, or null if there is none
     */
    public NamedCancelable getPendingAction(String threadId) {
        // Gives the UI the confirmation string id and Cancelable for an undo prompt. Keys follow
        // addDelayedAction, so drafts use their toRepr() string.
        return cancelables.get(threadId);
    }

    /**
     * Is there an action on the email thread id that is waiting to execute
     */
    public boolean hasPendingActionOn(String threadId) {
        // Stays true from addDelayedAction until the expiry callback of the action currently
        // stored under the key removes it.
        return cancelables.containsKey(threadId);
    }



}
