package com.zalroria.boomerang.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base for fragments with a layout: inflates getLayoutResourceId()
 * and calls initUI() and registerUiEvents() once the view is created.
 */
public abstract class BaseFragment extends Fragment {

    protected View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself. It is kept in the field so subclasses can look up children in initUI().
        view = inflater.inflate(getLayoutResourceId(), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI() always runs before registerUiEvents(), so listeners can rely on views that
        // initUI() has already looked up.
        initUI();
        registerUiEvents();
    }

    protected abstract int getLayoutResourceId();

    protected abstract void initUI();

    protected abstract void registerUiEvents();

    protected void showProgressBar() {

    }

    protected void hideProgressBar() {

    }

    /**
     * Clears focus from the currently focused view, if any.
     */
    protected void clearCurrentViewFocus() {
        // getView() is null before onCreateView and after the view is destroyed, so call this only
        // while the view exists.
        final View currentFocus = getView().findFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }
}
