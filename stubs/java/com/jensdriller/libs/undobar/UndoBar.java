/*
 * Stands in for the UndoBar of the com.jensdriller.libs.undobar library, which no registry
 * serves. Only the members the app calls are here: a bar along the bottom of the activity with a
 * message and an undo button, which goes away by itself after a few seconds.
 */
package com.jensdriller.libs.undobar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with an undo action. The bar calls its listener once: onUndo when the user presses
 * undo, or onHide when it times out. hide() takes the bar away without calling either.
 */
public class UndoBar {

    /**
     * How long the bar stays up before it times out.
     */
    private static final long DURATION_MS = 5000;

    public interface Listener {
        /**
         * The bar timed out without an undo.
         */
        void onHide();

        /**
         * The user pressed undo; token is the one given to the bar, null here.
         */
        void onUndo(Parcelable token);
    }

    private final Activity activity;
    private final UndoBarView view;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (remove() && listener != null) {
                listener.onHide();
            }
        }
    };

    private UndoBar(Activity activity, CharSequence message, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.view = new UndoBarView(activity);
        this.view.getMessageView().setText(message);
        this.view.getUndoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(timeout);
                if (remove() && UndoBar.this.listener != null) {
                    UndoBar.this.listener.onUndo(null);
                }
            }
        });
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(int messageResId) {
            this.message = activity.getText(messageResId);
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds the bar and puts it at the bottom of the activity's content.
         */
        public UndoBar show() {
            UndoBar bar = new UndoBar(activity, message, listener);
            bar.show();
            return bar;
        }
    }

    private void show() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        content.addView(view, params);
        handler.postDelayed(timeout, DURATION_MS);
    }

    public UndoBarView getUndoBarView() {
        return view;
    }

    /**
     * Takes the bar away at once; the listener is not called.
     */
    public void hide() {
        handler.removeCallbacks(timeout);
        remove();
    }

    /**
     * @return true when the bar was still showing
     */
    private boolean remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return false;
        }
        parent.removeView(view);
        return true;
    }

    /**
     * The bar itself: the message on the left and the undo button on the right.
     */
    public static class UndoBarView extends LinearLayout {
        private final TextView messageView;
        private final Button undoButton;

        public UndoBarView(Context context) {
            super(context);
            int padding = dp(context, 12);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(0xE6323232);
            setPadding(padding * 2, padding, padding, padding);
            setClickable(true);

            messageView = new TextView(context);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            addView(messageView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            undoButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
            undoButton.setText("Undo");
            undoButton.setTextColor(0xFF80CBC4);
            addView(undoButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public TextView getMessageView() {
            return messageView;
        }

        private Button getUndoButton() {
            return undoButton;
        }

        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
