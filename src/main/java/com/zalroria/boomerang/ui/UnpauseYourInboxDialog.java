/*
 * Dialog that requests an inbox unpause through the storage facade and then polls until that task
 * ends. A tap on the unpause button swaps its icon for a progress bar and calls unPauseInbox; a
 * success status starts checkUnpauseProgressOperation, which asks again every three seconds while
 * the task is pending. A finished task is reported through the listener given at construction and
 * closes the dialog, while errors and timeouts show a toast and restore the button so the user can
 * retry.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.inboxpause.PauseYourInboxFragment;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpauseYourInboxDialog extends DialogFragment {

    private ImageView ivPlayIcon;
    private LinearLayout layoutUnpause;
    private ProgressBar progressBar;
    /**
     * Counts progress responses that passed the error check; it is never reset, so it bounds
     * polling over the dialog's whole lifetime rather than per tap.
     */
    private int iteration = 0;
    /**
     * Receives the final result; it must be non-null for the dialog to stay open, see onCreate.
     */
    public PauseYourInboxFragment.PauseInboxFragmentListener listener;

    /**
     * Public no-argument constructor for the framework's re-creation path; it leaves listener
     * null.
     */
    public UnpauseYourInboxDialog() {
        this(null);
    }

    public UnpauseYourInboxDialog(PauseYourInboxFragment.PauseInboxFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Unpause your Inbox Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.inbox_paused_layout, null);
        view.findViewById(R.id.mainUnpauseLayout).setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getDarkColor()));
        view.findViewById(R.id.ivPauseRing).setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        final ImageView close = view.findViewById(R.id.close);
        close.setOnClickListener(view13 -> dismiss());

        final ContextThemeWrapper theme = new ContextThemeWrapper(getActivity(),
                ThemeManager.getDialogTheme());

        AlertDialog.Builder builder = new AlertDialog.Builder(theme)
                .setView(view);

        ivPlayIcon = view.findViewById(R.id.ivPlayIcon);

        layoutUnpause = view.findViewById(R.id.layoutUnpause);
        layoutUnpause.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        layoutUnpause.setOnClickListener(view1 -> {
            // The progress is shown before the request, and the disabled layout blocks a second
            // request while one is in flight.
            showProgressBar();
            Locator.getStorageFacade().unPauseInbox(result -> {
                // Check result for errors
                if (result == null || result.hasError()) {
                    hideProgressBar();
                    return;
                }
                try {
                    JSONObject unpauseResponse = new JSONObject(result.getResult().toString());
                    // Only a top-level status of exactly success starts polling.
                    if (unpauseResponse.has("status") && unpauseResponse.getString("status").equals("success")) {
                        checkUnpauseProgressOperation();
                    } else {
                        InAppNotification.showToast("Error in response.");
                    }
                } catch (JSONException je) {
                }
            });
        });

        progressBar = view.findViewById(R.id.progressBar);
        // An empty listener still makes the bar clickable, so taps on it are consumed by the bar.
        progressBar.setOnClickListener(view12 -> {

        });

        AlertDialog dlg = builder.create();
        dlg.show();


        return dlg;
    }

    /**
     * Each success response yields a taskStatus, read from the top level or else from a nested
     * data object, and empty if neither has it; it is compared after English lower-casing, so the
     * device locale cannot change the letters.
     */
    private void checkUnpauseProgressOperation() {
        Locator.getStorageFacade().checkUnpauseProgressOperation(result -> {
            // A dialog closed meanwhile polls no more.
            if (getActivity() == null) return;
            // Check result for errors
            if (result == null || result.hasError()) {
                hideProgressBar();
                return;
            }
            iteration++;
            try {
                JSONObject taskResponse = new JSONObject(result.getResult().toString());
                if (taskResponse.has("status") && taskResponse.getString("status").equals("success")) {
                    String taskStatus = "";
                    if (taskResponse.has("taskStatus")) {
                        taskStatus = taskResponse.getString("taskStatus");
                    } else if (taskResponse.has("data")) {
                        JSONObject dataObject = taskResponse.getJSONObject("data");
                        if (dataObject.has("taskStatus")) {
                            taskStatus = dataObject.getString("taskStatus");
                        }
                    }

                    // Success and failure both notify the listener and dismiss; an empty or
                    // unknown status falls through to the toast and hideProgressBar.
                    if (taskStatus.toLowerCase(Locale.ENGLISH).equals("success")) {
                        listener.setResults(true, "Inbox unpaused");
                        this.dismiss();
                    } else if (taskStatus.toLowerCase(Locale.ENGLISH).equals("failure")) {
                        InAppNotification.showToast(getString(R.string.server_error));
                        listener.setResults(false, "");
                        this.dismiss();
                    } else if (taskStatus.toLowerCase(Locale.ENGLISH).equals("pending")) {
                        // Pending responses re-post after 3000 ms until the count reaches 200: the
                        // 200th response fails 200 < 200, so there are at most 199 waits, about
                        // 597 seconds plus request time, before giving up with a toast.
                        if (iteration < 200) {
                            // new Handler() binds to the looper of the thread that runs this
                            // callback.
                            new Handler().postDelayed(this::checkUnpauseProgressOperation, 3000);
                            return;
                        } else {
                            InAppNotification.showToast(getString(R.string.server_error));
                        }
                    } else {
                        InAppNotification.showToast(getString(R.string.server_error));
                    }
                    // Reached after every outcome except a re-posted poll, including after
                    // dismiss.
                    hideProgressBar();
                } else {
                    InAppNotification.showToast(getString(R.string.server_error));
                }
            } catch (JSONException je) {
            }
        });
    }

    public void showProgressBar() {
        // A disabled layout does not run its click listener, so taps do nothing until
        // hideProgressBar runs.
        layoutUnpause.setEnabled(false);
        ivPlayIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        layoutUnpause.setEnabled(true);
        ivPlayIcon.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
