package com.zalroria.boomerang.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Pull to refresh on a list: set it as the list's touch listener. Dragging down while the list is
 * scrolled to its top is a pull; the listener shows the hint as it goes, and lifting the finger
 * past the threshold asks for a refresh. The refresh indicator is then shown until the owner
 * calls hideRefreshing.
 */
public class PullToRefreshHandler implements View.OnTouchListener {

    /**
     * Told about the pull, so the owner can draw the hint, the spinner and start the refresh.
     */
    public interface PullToRefreshListener {
        /**
         * The list is being pulled; release is true once letting go would refresh.
         */
        void onPull(boolean release);

        /**
         * The pull ended past the threshold: refresh now.
         */
        void onRefreshAction();

        /**
         * Show the refreshing indicator.
         */
        void onShowRefresh();

        /**
         * Hide the hint and the indicator: the pull was let go too early, or the refresh is done.
         */
        void onCancel();
    }

    /**
     * The pull needed to refresh, as a fraction of the list's height.
     */
    private static final float RELEASE_FRACTION = 0.2f;

    private final ListView listView;
    private final PullToRefreshListener listener;
    private final float slop;

    private boolean isEnabled = true;
    private boolean isRefreshing = false;
    private boolean isPulling = false;
    private float downY = Float.NaN;

    public PullToRefreshHandler(ListView listView, PullToRefreshListener listener) {
        this.listView = listView;
        this.listener = listener;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /**
     * Pulls are ignored while disabled, e.g. while a collapsing header is not fully open.
     */
    public void setSwipeEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void showRefreshing() {
        isRefreshing = true;
        listener.onShowRefresh();
    }

    public void hideRefreshing() {
        isRefreshing = false;
        listener.onCancel();
    }

    private boolean isAtTop() {
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    private float getReleaseDistance() {
        return Math.max(listView.getHeight() * RELEASE_FRACTION, slop * 4);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isEnabled || isRefreshing) {
            isPulling = false;
            downY = Float.NaN;
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downY = isAtTop() ? event.getY() : Float.NaN;
                isPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(downY)) {
                    // The list may reach its top during the gesture; the pull starts from there.
                    if (isAtTop()) {
                        downY = event.getY();
                    }
                    return false;
                }
                float distance = event.getY() - downY;
                if (!isPulling && distance > slop && isAtTop()) {
                    isPulling = true;
                }
                if (!isPulling) {
                    return false;
                }
                if (distance <= 0) {
                    // Pushed back up: the pull is over and the list scrolls normally again.
                    isPulling = false;
                    downY = Float.NaN;
                    listener.onCancel();
                    return false;
                }
                listener.onPull(distance > getReleaseDistance());
                // Consumed, so the list does not scroll or start a row gesture while pulled.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasPulling = isPulling;
                boolean release = wasPulling
                        && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        && event.getY() - downY > getReleaseDistance();
                isPulling = false;
                downY = Float.NaN;
                if (release) {
                    showRefreshing();
                    listener.onRefreshAction();
                } else if (wasPulling) {
                    listener.onCancel();
                }
                // The list still gets the end of the gesture, so it leaves its scrolling state.
                return false;
            default:
                return false;
        }
    }
}
