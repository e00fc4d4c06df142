/*
 * Turns raw touches on an email item's action-bar buttons into taps and long presses. A press
 * highlights the button, records where and when it started, and posts a delayed toast of the
 * button's content description. Moves beyond the touch slop cancel that toast, and horizontal
 * moves beyond the paging slop ask the shared EmailItemGestureDetector to close its sliders.
 * Release removes the highlight, and a short, still press that was not cancelled runs the matching
 * detector action and sends a tracker event. The fields hold one gesture at a time, and release
 * resets them so stray moves before the next press are ignored.
 */
package com.zalroria.boomerang.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.Date;

/**
 * Handles touches on the buttons of an email item's action bar
 */
public class EmailItemActionBarGestureDetector implements View.OnTouchListener {
    /**
     * downX and downY are the coordinates of the last ACTION_DOWN, and downX becomes NaN after
     * release. slop and pageSlop are pixel thresholds from ViewConfiguration.
     */
    private float downX, downY, slop, pageSlop;
    /**
     * Stays true only while every move since the press keeps both offsets under slop; once false
     * it stays false until the next ACTION_DOWN.
     */
    private boolean wasSmallMove;
    /**
     * Null when no press is active; ACTION_UP and ACTION_CANCEL only act when this is set.
     */
    private Date downTime;
    private EmailItemGestureDetector detector;
    /**
     * The toast runnable currently posted on the pressed view, or null once it has run.
     */
    private Runnable pendingLongClick;
    
    /**
     * Instantiates a new email item action bar gesture detector.
     *
     * @param detector the detector is an EmailItemGestureDetector
     * @param context the context
     */
    public EmailItemActionBarGestureDetector(EmailItemGestureDetector detector, Context context) {
        this.detector = detector;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        pageSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }
    
    /**
     * Setup long click on View v, which shows the view's content description as a toast
     *
     * @param v the view
     */
    private void setupLongClick(final View v)
    {
        // Stored in the field so cancelLongClick can remove it from the same view's queue before
        // the long-press timeout elapses.
        v.postDelayed(pendingLongClick = new Runnable()
        {
            @Override
            public void run()
            {
                // Cleared before the toast so a later cancelLongClick returns early instead of
                // removing a runnable that already ran.
                pendingLongClick=null;
                // Views with no content description get no toast.
                if(v.getContentDescription() != null) InAppNotification.showToast(v.getContentDescription().toString());
            }
        }, ViewConfiguration.getLongPressTimeout());
    }
    
    /**
     * Cancel a pending long click on View view
     *
     * @param view the view
     */
    private void cancelLongClick(View view)
    {
        // Nothing was posted, or the toast already ran.
        if(pendingLongClick==null) return;
        view.removeCallbacks(pendingLongClick);
    }

    /**
     * Trigger the action for the given action bar button id and track it.
     *
     * @param id the id
     */
    private void triggerAction(int id) {
        // Each case calls the detector first and then records a "Display Actions Bar" event; an id
        // not listed does nothing.
        switch (id) {
            case R.id.email_item_action_reschedule:
                detector.onReschedule();
                App.getTracker().sendEvent("Display Actions Bar", "Reschedule");
                break;
            case R.id.email_item_action_archive:
                detector.onArchive();
                App.getTracker().sendEvent("Display Actions Bar", "Archive");
                break;
            case R.id.email_item_action_trash:
                detector.onTrashed();
                App.getTracker().sendEvent("Display Actions Bar", "Trash");
                break;
            case R.id.email_item_action_read:
                detector.onToggleRead();
                App.getTracker().sendEvent("Display Actions Bar", "Toggle read");
                break;
            case R.id.email_item_action_star:
                detector.onToggleStar();
                App.getTracker().sendEvent("Display Actions Bar", "Toggle star");
                break;
            case R.id.email_item_action_cancel:
                detector.onCancel();
                App.getTracker().sendEvent("Display Actions Bar", "Cancel");
                break;
            case R.id.email_item_action_skipnext:
                detector.onSkipNext();
                App.getTracker().sendEvent("Display Actions Bar", "Skip next");
                break;
            case R.id.email_item_action_sendnow:
                detector.onSendNow();
                App.getTracker().sendEvent("Display Actions Bar", "Send now");
                break;
            case R.id.email_item_action_returnnow:
                detector.onReturnNow();
                App.getTracker().sendEvent("Display Actions Bar", "Return now");
                break;
            case R.id.email_item_action_disard_draft:
                detector.onDiscardDraft();
                App.getTracker().sendEvent("Display Actions Bar", "Discard Draft");
                break;
            case R.id.email_item_action_permanently_delete:
                detector.onPermanentDeleted();
                App.getTracker().sendEvent("Display Actions Bar", "Permanent Delete");
                break;
            case R.id.email_item_action_move_to_inbox:
                detector.onMovedtoInbox();
                App.getTracker().sendEvent("Display Actions Bar", "Move to inbox");
                break;
            case R.id.email_item_action_label:
                detector.onLabel();
                App.getTracker().sendEvent("Display Actions Bar", "Label");
                break;
            case R.id.email_item_action_boomerang:
                detector.onBoomerang();
                App.getTracker().sendEvent("Display Actions Bar", "Boomerang");
                break;
        }
    }
    
    /**
     * Highlight or unhighlight a button
     *
     * @param down indicating that a button has been pushed down
     * @param view the view
     */
    public void setImageSource(boolean down, View view)
    {
        // Only the action-bar button ids get the glow; any other view keeps its background.
        switch (view.getId()) {
            case R.id.email_item_action_reschedule:
            case R.id.email_item_action_archive:
            case R.id.email_item_action_trash:
            case R.id.email_item_action_read:
            case R.id.email_item_action_star:
            case R.id.email_item_action_cancel:
            case R.id.email_item_action_skipnext:
            case R.id.email_item_action_sendnow:
            case R.id.email_item_action_returnnow:
            case R.id.email_item_action_disard_draft:
            case R.id.email_item_action_permanently_delete:
            case R.id.email_item_action_move_to_inbox:
            case R.id.email_item_action_label:
            case R.id.email_item_action_boomerang:
                view.setBackgroundResource(down ? R.drawable.bitmap_glow : R.drawable.transparent);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking strips the pointer index bits, so the comparisons below see the base action.
        switch (event.getAction()&MotionEvent.ACTION_MASK) 
        {
            case MotionEvent.ACTION_DOWN:
                setImageSource(true, view);
                downX = event.getX();
                downY = event.getY();
                downTime=new Date();
                wasSmallMove=true;
                // The toast fires after the long-press timeout unless a large move or a release
                // removes it first.
                setupLongClick(view);
                break;
            case MotionEvent.ACTION_MOVE:
                // NaN means the gesture already ended, so moves arriving before the next press are
                // ignored.
                if(Float.isNaN(downX)) return true;
                int dx=Math.round(event.getX()-downX);
                int dy=Math.round(event.getY()-downY);
                
                // With a slop of 16 px, a move to dx = 20 makes this false, and it stays false for
                // the rest of the gesture.
                wasSmallMove=wasSmallMove && Math.abs(dx)<slop && Math.abs(dy)<slop;
                if(!wasSmallMove) cancelLongClick(view);
                
                // Close the sliders if we've moved too much.
                if (Math.abs(dx) > pageSlop) detector.closeSliders();
                break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                setImageSource(false, view);
                // Skips releases that have no recorded press, such as a second ACTION_UP.
                if(downTime!=null)
                {
                    // Removes the pending toast so it cannot appear after the finger lifts.
                    cancelLongClick(view);
                    long elapsedTime=(new Date()).getTime()-downTime.getTime();
                    // A tap needs a small move, a real ACTION_UP and a duration from 5 ms up to
                    // the long-press timeout. With a 500 ms timeout, a 120 ms press triggers the
                    // action, while a 600 ms press does not because the toast has already run.
                    if(wasSmallMove
                            && (event.getAction()&MotionEvent.ACTION_MASK)!=MotionEvent.ACTION_CANCEL
                            && 5<=elapsedTime && elapsedTime<ViewConfiguration.getLongPressTimeout())
                        triggerAction(view.getId());
                    // Resetting both fields ends the gesture for the MOVE and UP checks above.
                    downX=Float.NaN;
                    downTime=null;
                }
                break;
            default:
                Log.d("touch action bar", "default -- " + event.getAction());
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

}
