package com.zalroria.boomerang.ui.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.R;

/**
 * Base for dialogs with a layout, the dialog counterpart of BaseFragment: inflates
 * getLayoutResourceId() and calls initUI() and registerUiEvents() once the view is created.
 * A dialog fills the screen unless a subclass clears isFullScreen in its onCreate.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected View view = null;

    /**
     * Read when the dialog is created and started, so subclasses set it in onCreate.
     */
    protected boolean isFullScreen = true;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style has to be set before the dialog is built, and after the subclass' onCreate.
        setStyle(STYLE_NO_TITLE, isFullScreen ? R.style.BoomerangFullScreenDialog : 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutResourceId(), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI() always runs before registerUiEvents(), so listeners can use the views it found.
        initUI();
        registerUiEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected abstract int getLayoutResourceId();

    protected abstract void initUI();

    protected abstract void registerUiEvents();
}
