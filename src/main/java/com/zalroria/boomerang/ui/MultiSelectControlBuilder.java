/*
 * Builds and drives the bar of bulk actions shown at the bottom of the email list while
 * multi-select is on. build wires each button to the adapter's current selection and registers a
 * listener on the adapter; its enable, disable and selection-change callbacks slide the bar in and
 * out, re-anchor the list and refresh the count, read and star icons. Each action reads the
 * selected thread ids from the adapter and sends them to one StorageFacade, or in the unified
 * inbox splits them by account and sends each group to that account's facade. It then shows a
 * toast, ends multi-select and logs an analytics event. The app bar's offset listener keeps the
 * bar's bottom margin in step with the app bar through addBottomMargin.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Counter;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiSelectControlBuilder {
    private EmailListAdapter adapter;
    private FragmentActivity activity;
    private View emailList, controls;
    /**
     * True only from the end of the slide-in animation to the end of a slide-out. enableControls,
     * both disable callbacks and addBottomMargin test it, so it decides whether a show or hide
     * runs at all.
     */
    private boolean isControllerVisible = false;
    /**
     * Set once in the constructor from the account type current at that moment. An account switch
     * later does not change the label button's icon for this instance.
     */
    private boolean isOutlookAccount = false;
    /**
     * Sent as the category of every analytics event logged here. Listeners read it when they fire,
     * so setAnalyticsCategory only has to run before the user acts.
     */
    private String analyticsCategory = "";
    private AppBarLayout appBarLayout;
    /**
     * Latest offset reported by the app bar listener. It stays 0 until the first callback, and
     * addBottomMargin reads it.
     */
    private int appBarVertialOffset = 0;
    /**
     * This is read at construction time, when it may still be 0 because the view has not been laid
     * out yet. addBottomMargin reads the height again on every call.
     */
    int appBarHeight = 0;

    /**
     * Looks up the list and the action bar inside root. build and every callback use both views
     * without null checks, so the layout must contain them.
     */
    public MultiSelectControlBuilder(EmailListAdapter adapter, FragmentActivity activity, View root) {
        this.adapter = adapter;
        this.activity = activity;
        this.emailList = root.findViewById(R.id.email_list);
        this.controls = root.findViewById(R.id.email_list_multiselect_controls);

        AccountType accountType = Preferences.getCurrentAccountType();
        isOutlookAccount = (accountType == AccountType.OUTLOOK);
        // If the lookup returns null, getHeight throws before any listener is added, and
        // appBarLayout stays null. addBottomMargin then does nothing.
        try {
            appBarLayout = root.findViewById(R.id.app_bar_layout);
            appBarHeight = appBarLayout.getHeight();
            // Each offset change stores the new offset and recomputes the bar's margin at once.
            // addBottomMargin ignores the call while the bar is hidden.
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    appBarVertialOffset = i;
                    addBottomMargin();
                }
            });
        }catch (NullPointerException e){
            // layout has no app bar
        }
    }

    public void setAnalyticsCategory(String category) {
        this.analyticsCategory = category;
    }

    public View build() {
        Button countView = controls.findViewById(R.id.email_list_multiselect_count);
        // Read once. Every visibility and listener choice below is fixed by the label shown when
        // build runs.
        final String labelName = adapter.getLabelName();

        Fonts.makeBlack(countView);


        // Tapping the count leaves multi-select without running any action on the selection.
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.disableMultiSelect();
            }
        });

        // These callbacks are the only place where the bar is shown or hidden. Actions and the
        // count button only ask the adapter to end multi-select.
        adapter.setMultiSelectListener(new EmailListAdapter.MultiSelectListener() {
            @Override
            public void onEnabled() {
                enableControls();
            }

            @Override
            public void onDisabled() {
                // Only a fully shown bar is hidden. While it is still sliding in, the flag is
                // false and this call does nothing.
                if (isControllerVisible) {
                    // Fresh params with the ABOVE anchor set to 0 drop the tie to the bar, so the
                    // list fills the parent again while the bar slides away.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.ABOVE, 0);
                    emailList.setLayoutParams(lp);

                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Height 0 collapses the bar after it slides out, so it takes no
                            // space. The flag is cleared only here, at the end of the animation.
                            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) controls.getLayoutParams();
                            rl.height = 0;
                            controls.setLayoutParams(rl);
                            isControllerVisible = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    controls.startAnimation(anim);
                }
            }

            @Override
            public void onDisabledAfterAction() {
                // Same steps as onDisabled, but with the fast slide-out animation.
                if (isControllerVisible) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.ABOVE, 0);
                    emailList.setLayoutParams(lp);

                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_down_fast);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) controls.getLayoutParams();
                            rl.height = 0;
                            controls.setLayoutParams(rl);
                            isControllerVisible = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    controls.startAnimation(anim);
                }
            }

            @Override
            public void onSelectChange(Set<String> selected) {
                // An empty selection, such as after the last thread is deselected, ends
                // multi-select instead of showing a count of 0. With three threads selected the
                // count button reads "3".
                if (selected.size() > 0) {
                    Button countView = controls.findViewById(R.id.email_list_multiselect_count);
                    countView.setText(String.valueOf(selected.size()));

                    updateUnreadAndStartStates(selected);
                } else {
                    adapter.disableMultiSelect();
                }
            }
        });

        ImageButton archive = controls.findViewById(R.id.email_list_multiselect_archive);
        ImageButton trash = controls.findViewById(R.id.email_list_multiselect_trash);
        ImageButton permanentlyDelete = controls.findViewById(R.id.email_list_multiselect_permanently_delete);
        ImageButton moveToInbox = controls.findViewById(R.id.email_list_multiselect_move_to_inbox);
        ImageButton boomerang = controls.findViewById(R.id.email_list_multiselect_boomerang);
        final ImageButton label = controls.findViewById(R.id.email_list_multiselect_label);
        ImageButton markRead = controls.findViewById(R.id.email_list_multiselect_read);
        ImageButton star = controls.findViewById(R.id.email_list_multiselect_star);

        if (Locator.isUnifiedInbox()) {
            label.setVisibility(View.GONE);
        }

        // Outlook accounts show a move-folder icon on the same button. The dialog it opens reports
        // both moves and labels through one listener.
        if(isOutlookAccount){
            label.setImageResource(R.drawable.move_folder);
        }

        // Labels are compared as system names starting with a backslash, such as \Trash. A hidden
        // button gets no listener.
        if (labelName.equals("\\Trash") || labelName.equals("\\Spam") || labelName.equals("\\Draft")) {
            archive.setVisibility(View.GONE);
        } else {
            archive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Set<String> threadIds = adapter.getSelectedThreadIds();
                    archiveThreads(threadIds);
                }
            });
        }

        // Trash and Spam replace the trash button with permanent delete behind a confirmation and
        // show move-to-inbox. Draft makes the trash button discard drafts after a confirmation.
        // Any other label trashes at once.
        if (labelName.equals("\\Trash") || labelName.equals("\\Spam")) {
            trash.setVisibility(View.GONE);
            permanentlyDelete.setVisibility(View.VISIBLE);
            permanentlyDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Wrapping the activity in the dialog theme styles the confirmation. The
                    // selected ids are read only when Yes is tapped.
                    new AlertDialog.Builder(new ContextThemeWrapper(activity, ThemeManager.getDialogTheme()))
                        .setMessage(R.string.permanently_delete_confirmation_multi_select)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Set<String> threadIds = adapter.getSelectedThreadIds();
                                deleteThreads(threadIds);

                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            // No only closes the dialog. The selection and multi-select mode stay
                            // as they were.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                }
            });

            moveToInbox.setVisibility(View.VISIBLE);
            moveToInbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Set<String> threadIds = adapter.getSelectedThreadIds();
                    moveToInbox(threadIds);
                }
            });
        } else if(labelName.equals("\\Draft")){
            // In Draft the trash button discards the selected threads as drafts through
            // discardDrafts, after the same kind of confirmation.
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(new ContextThemeWrapper(activity, ThemeManager.getDialogTheme()))
                            .setMessage(R.string.permanently_discard_draft_confirmation_multi_select)
                            .setCancelable(true)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Set<String> threadIds = adapter.getSelectedThreadIds();
                                    discardDrafts(threadIds);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
        }else {
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Set<String> threadIds = adapter.getSelectedThreadIds();
                    trashThreads(threadIds);
                }
            });
        }

        if (labelName.equals("\\Trash") || labelName.equals("\\Spam") || labelName.equals("\\Draft")) {
            boomerang.setVisibility(View.GONE);
        } else {
            boomerang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if (labelName.equals("\\Draft")) {
            label.setVisibility(View.GONE);
        } else {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled so repeated taps cannot open more dialogs while labels load. Only
                    // the dialog's onClose enables it again.
                    label.setEnabled(false);
                    // onMove and onLabel toast the count and log an event, and onRelabel ends
                    // multi-select. Server responses are not acted on.
                    final LabelDialogListener listener = new LabelDialogListener() {
                        @Override
                        public void onMove(List<String> threads) {
                            InAppNotification.showToast(R.string.email_mutliselect_toast_move, threads.size());
                            App.getTracker().sendEvent(analyticsCategory, "Email moved");
                        }

                        @Override
                        public void onLabel(List<String> threads) {
                            InAppNotification.showToast(R.string.email_mutliselect_toast_label, threads.size());
                            App.getTracker().sendEvent(analyticsCategory, "Email labeled");
                        }

                        @Override
                        public void onRelabel(List<String> threads) {
                            adapter.disableMultiSelect(true);
                            FeedbackAutoPopManager.showFeedbackIfUserQualifies();
                        }

                        @Override
                        public void onServerResponse(List<String> threads, boolean success) {
                        }

                        @Override
                        public void onClose(List<String> threads) {
                            label.setEnabled(true);
                        }
                    };

                    // In the unified inbox, labels are requested from every account that owns a
                    // selected thread. The dialog waits for all of those answers.
                    if(Locator.isUnifiedInbox()){
                        Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(adapter.getSelectedThreadIds());
                        // The number of accounts is the target for the shared counter. With
                        // threads from two accounts, two getLabels calls go out and the second
                        // answer opens the dialog.
                        final int threadSize = emailThreadPair.keySet().size();
                        final Counter counter = new Counter();
                        for(final String email : emailThreadPair.keySet()){
                            final ArrayList<String> threadIds = emailThreadPair.get(email);
                            final Set<String> allLabels = new HashSet<>();

                            final AsyncResult<List<String>> result = new AsyncResult<List<String>>() {
                                @Override
                                public void onResult(List<String> labels) {
                                    allLabels.addAll(labels);

                                    // show the dialog once every account has answered
                                    if (counter.increment() == threadSize) {
                                        // The dialog's arguments come from the callback whose
                                        // answer completes the count: its own labels list and its
                                        // own account's thread ids.
                                        ArrayList<String> labelArrayList = new ArrayList<>(labels);
                                        Bundle args = new Bundle();
                                        args.putStringArrayList("threadIds", threadIds);
                                        args.putStringArrayList("labels", labelArrayList);
                                        args.putString("currentLabel", adapter.getLabelName());

                                        FragmentManager manager = activity.getSupportFragmentManager();
                                        LabelDialogFragment labelDialog = new LabelDialogFragment();
                                        labelDialog.setArguments(args);
                                        labelDialog.setListener(listener);
                                        labelDialog.show(manager, "Add label/move email dialog");
                                    }

                                }
                            };
                            StorageFacade storageFacade = Locator.getStorageFacadeByEmail(email);
                            storageFacade.getLabels(result);

                        }
                    }else {
                        // With one account, the dialog opens when the facade answers. The
                        // selection is read at that moment and copied into ArrayLists, because
                        // Bundle stores string lists only as ArrayList.
                        final AsyncResult<List<String>> result = new AsyncResult<List<String>>() {
                            @Override
                            public void onResult(List<String> labels) {
                                ArrayList<String> labelArrayList = new ArrayList<>(labels);
                                ArrayList<String> threadIds = new ArrayList<>(adapter.getSelectedThreadIds());

                                Bundle args = new Bundle();
                                args.putStringArrayList("threadIds", threadIds);
                                args.putStringArrayList("labels", labelArrayList);
                                args.putString("currentLabel", adapter.getLabelName());

                                FragmentManager manager = activity.getSupportFragmentManager();
                                LabelDialogFragment labelDialog = new LabelDialogFragment();
                                labelDialog.setArguments(args);
                                labelDialog.setListener(listener);
                                labelDialog.show(manager, "Add label/move email dialog");
                            }
                        };

                        StorageFacade storageFacade = Locator.getStorageFacade();
                        storageFacade.getLabels(result);
                    }
                }
            });
        }

        // Read is never hidden. markReadThreads decides from the threads' state whether to mark
        // them read or unread.
        markRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<String> threadIds = adapter.getSelectedThreadIds();
                markReadThreads(threadIds);
            }
        });

        if (labelName.equals("\\Trash") || labelName.equals("\\Spam") || labelName.equals("\\Draft")) {
            star.setVisibility(View.GONE);
        } else {
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Set<String> threadIds = adapter.getSelectedThreadIds();
                    starThreads(threadIds);
                }
            });
        }

        return controls;
    }

    /**
     * Recomputes the read and star icons for a new selection. In the unified inbox each account
     * sets both icons in turn, so the last account reached in map order decides what shows.
     */
    private void updateUnreadAndStartStates(Set<String> selected) {
        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(selected);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                updateUnReadState(emailThreadPair.get(emailAddress), storageFacade);
                updateStarState(emailThreadPair.get(emailAddress), storageFacade);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            updateUnReadState(selected, storageFacade);
            updateStarState(selected, storageFacade);
            App.getTracker().sendEvent(analyticsCategory, "Selection change", null, (long) selected.size());

        }
    }

    /**
     * One result callback serves every account's request, so each failed request shows its own
     * failure toast. Multi-select ends right away, without waiting for any result.
     */
    private void deleteThreads(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_delete_failed);
                }
            }
        };

        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                storageFacade.permanentlyDeleteThreads(threads, result);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            storageFacade.permanentlyDeleteThreads(threadIds, result);
            InAppNotification.showToast(R.string.email_mutliselect_toast_permanently_delete, threadIds.size());

        }
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        App.getTracker().sendEvent(analyticsCategory, "Permanently Delete");
    }

    /**
     * Uses the in-memory threads only. Returns true as soon as one thread has no starred email,
     * for example one unstarred thread among three. An empty list returns false.
     */
    private boolean shouldStarAll(Collection<String> threadIds, StorageFacade storageFacade) {
        List<EmailThread> threads = storageFacade.getThreadsByIds(threadIds).fromMemory();
        for (EmailThread thread : threads) {
            if (!thread.hasStarredEmail()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if any thread has no unread email. markReadThreads then marks them all unread.
     * Only when every thread has an unread email do they get marked read. For two threads, both
     * with unread mail, the result is false.
     */
    private boolean shouldUnReadAll(Collection<String> threadIds, StorageFacade storageFacade) {
        List<EmailThread> threads = storageFacade.getThreadsByIds(threadIds).fromMemory();
        for (EmailThread thread : threads) {
            if (!thread.hasUnReadEmail()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The empty star shows that starring all is the next action. The full star shows that every
     * thread already has a starred email.
     */
    private void updateStarState(Collection<String> selected, StorageFacade storageFacade) {
        ImageButton star = controls.findViewById(R.id.email_list_multiselect_star);
        if (shouldStarAll(selected, storageFacade)) {
            star.setImageResource(R.drawable.star_empty);
        } else {
            star.setImageResource(R.drawable.star_full);
        }
    }

    /**
     * Shows the icon of the action markReadThreads would take, using the same test as that method.
     */
    private void updateUnReadState(Collection<String> selected, StorageFacade storageFacade) {
        ImageButton read = controls.findViewById(R.id.email_list_multiselect_read);
        if (shouldUnReadAll(selected, storageFacade)) {
            read.setImageResource(R.drawable.unread);
        } else {
            read.setImageResource(R.drawable.read);
        }
    }

    /**
     * A bar that is already visible is left alone, so repeated enable calls do not restart the
     * animation or log again.
     */
    private void enableControls() {
        if (!isControllerVisible) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) controls.getLayoutParams();
            // WRAP_CONTENT undoes the 0 height set when the bar was hidden, so it has a size to
            // slide into.
            rl.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            controls.setLayoutParams(rl);

            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag is set before re-anchoring the list, because updateListLayoutParams
                    // relies on addBottomMargin, which acts only when the flag is true.
                    isControllerVisible = true;
                    updateListLayoutParams();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controls.startAnimation(anim);
            App.getTracker().sendEvent(analyticsCategory, "Enabled");
        }
    }

    /**
     * The list is anchored above the controls so the two do not overlap. isControllerVisible is
     * already true, so the controls get their margin here: set later from an offset change, which
     * comes during a layout pass, it would wait for some other layout to show the bar.
     */
    private void updateListLayoutParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ABOVE, controls.getId());
        addBottomMargin();
        emailList.setLayoutParams(lp);
    }

    /**
     * Also called from the offset listener. It changes the margin only when an app bar exists and
     * the bar is fully shown.
     */
    public void addBottomMargin() {
        int bootomMargin = 0;
        if (appBarLayout != null && isControllerVisible) {
            appBarHeight = appBarLayout.getHeight();
            // The margin is the offset plus the height, except when the offset equals the height,
            // which gives 0. For height 168: offset -56 gives 112, offset -168 gives 0 and offset
            // 0 gives 168.
            bootomMargin = (appBarVertialOffset == appBarHeight) ? 0 : appBarVertialOffset - (appBarHeight * -1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controls.getLayoutParams();
            params.bottomMargin = bootomMargin;
            controls.setLayoutParams(params);
        }
    }

    /**
     * The count toast shows right after the requests go out, before any result arrives. A failed
     * request adds its own failure toast later.
     */
    private void archiveThreads(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_archive_failed);
                }
            }
        };

        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                storageFacade.archiveThreads(threads, result);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            storageFacade.archiveThreads(threadIds, result);
        }
        // Uses the full selection size, even when the ids were split over several accounts.
        InAppNotification.showToast(R.string.email_mutliselect_toast_archive, threadIds.size());
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        App.getTracker().sendEvent(analyticsCategory, "Archive");
    }


    /**
     * Thread ids are passed to storage as DraftIds. In the unified inbox a missing group becomes
     * an empty list, so getDraftIds never iterates null.
     */
    private void discardDrafts(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_delete_failed);
                }
            }
        };

        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                storageFacade.deleteDrafts(getDraftIds(threads != null ? threads : new ArrayList<String>()), result);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            Set<DraftId> draftIds = getDraftIds(threadIds);
            storageFacade.deleteDrafts(draftIds, result);
        }
        InAppNotification.showToast(R.string.email_mutliselect_toast_discard, threadIds.size());
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        App.getTracker().sendEvent(analyticsCategory, "Delete Draft");
    }

    /**
     * Wraps each thread id in a DraftId, one per id, in iteration order.
     */
    private Set<DraftId> getDraftIds(Collection<String> threadIds) {
        Set<DraftId> draftIds = new HashSet<DraftId>();
        for (String id : threadIds) {
            draftIds.add(new DraftId(id));
        }
        return draftIds;
    }

    /**
     * A failed trash request reuses the delete-failed message.
     */
    private void trashThreads(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_delete_failed);
                }
            }
        };

        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                storageFacade.trashThreads(threads, result);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            storageFacade.trashThreads(threadIds, result);
        }
        InAppNotification.showToast(R.string.email_mutliselect_toast_delete, threadIds.size());
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        App.getTracker().sendEvent(analyticsCategory, "Trash");
    }

    /**
     * In the unified inbox each account decides read or unread on its own threads. If any account
     * marks unread, the unread toast is shown for the whole selection. For example, if account A
     * has a thread with no unread mail, A's threads are marked unread.
     */
    private void markReadThreads(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_read_failed);
                }
            }
        };

        boolean unread = false;
        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                // A missing group becomes an empty list before it reaches shouldUnReadAll and the
                // storage calls.
                threads = threads != null ? threads : new ArrayList<String>();
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                if (shouldUnReadAll(threads, storageFacade)) {
                    storageFacade.markAsUnReadThreads(threads, result);
                    unread = true;
                } else {
                    storageFacade.markAsReadThreads(threads, result);
                }
                // The icon is refreshed from the in-memory state before the selection is cleared.
                updateUnReadState(threads, storageFacade);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            if (shouldUnReadAll(threadIds, storageFacade)) {
                storageFacade.markAsUnReadThreads(threadIds, result);
                unread = true;
            } else {
                storageFacade.markAsReadThreads(threadIds, result);
            }
            updateUnReadState(threadIds, storageFacade);
        }
        if (unread) {
            InAppNotification.showToast(R.string.email_mutliselect_toast_unread, threadIds.size());
            App.getTracker().sendEvent(analyticsCategory, "Read");
        } else {
            InAppNotification.showToast(R.string.email_mutliselect_toast_read, threadIds.size());
            App.getTracker().sendEvent(analyticsCategory, "Unread");
        }
        // The adapter's threads are refreshed before multi-select ends.
        adapter.refreshThreads();
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
    }

    /**
     * Works like markReadThreads. Each account stars its group if any of its threads has no
     * starred email, and unstars it otherwise. One starring account is enough to pick the star
     * toast.
     */
    private void starThreads(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_star_failed);
                }
            }
        };

        boolean star = false;
        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                // A missing group becomes an empty list before the star test and the storage
                // calls.
                threads = threads != null ? threads : new ArrayList<String>();
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                if (shouldStarAll(threads, storageFacade)) {
                    storageFacade.starThreads(threads, result);
                    star = true;
                } else {
                    storageFacade.unstarThreads(threads, result);
                }
                updateStarState(threadIds, storageFacade);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            if (shouldStarAll(threadIds, storageFacade)) {
                storageFacade.starThreads(threadIds, result);
                star = true;
            } else {
                storageFacade.unstarThreads(threadIds, result);
            }
            updateStarState(threadIds, storageFacade);
        }

        if (star) {
            InAppNotification.showToast(R.string.email_mutliselect_toast_star, threadIds.size());
            App.getTracker().sendEvent(analyticsCategory, "Star");
        } else {
            InAppNotification.showToast(R.string.email_mutliselect_toast_unstar, threadIds.size());
            App.getTracker().sendEvent(analyticsCategory, "Unstar");
        }
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
    }

    /**
     * Wired only in Trash and Spam, where build shows the move-to-inbox button. As with the other
     * actions, the toast and the end of multi-select do not wait for results.
     */
    private void moveToInbox(Set<String> threadIds) {
        AsyncResult<Boolean> result = new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    InAppNotification.showToast(R.string.email_mutliselect_toast_move_to_inbox_failed);
                }
            }
        };

        if (Locator.isUnifiedInbox()) {
            Map<String, ArrayList<String>> emailThreadPair = getThreadsByEmail(threadIds);
            final Iterator<String> email = emailThreadPair.keySet().iterator();
            while (email.hasNext()) {
                String emailAddress = email.next();
                ArrayList<String> threads = emailThreadPair.get(emailAddress);
                StorageFacade storageFacade = Locator.getStorageFacadeByEmail(emailAddress);
                storageFacade.moveToInboxThreads(threads, result);
            }
        } else {
            StorageFacade storageFacade = Locator.getStorageFacade();
            storageFacade.moveToInboxThreads(threadIds, result);
        }
        InAppNotification.showToast(R.string.email_mutliselect_toast_move_to_inbox, threadIds.size());
        adapter.disableMultiSelect(true);
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        App.getTracker().sendEvent(analyticsCategory, "Move to Inbox");
    }

    /**
     * Groups the selected ids by owning account through Locator, using the adapter's loaded
     * threads. The map keys are the account emails that every unified-inbox branch passes to
     * getStorageFacadeByEmail.
     */
    private Map<String, ArrayList<String>> getThreadsByEmail(Set<String> threadIds) {
        return Locator.getEmailBasedThreads(threadIds, adapter.getThreads());
    }
}
