/*
 * Full-screen dialog that lists MetaData rows in a RecyclerView under a header with cancel and
 * done actions, an optional description and an optional example message. onCreate reads title,
 * description, rows, selection mode, callback, initial value and message resource from the
 * arguments. onViewCreated then appends an empty footer row and calls initUI,
 * registerUiEventListeners, loadData and setSelectedValue in that order, so later steps can use
 * the adapter and views built by initUI. Picking a row updates the adapter and the footer text,
 * and Done passes the adapter's selection to the ItemsSelectedListener before dismissing;
 * subclasses override these protected steps.
 */
package com.zalroria.boomerang.ui.meta;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.ItemsSelectedListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.meta.MetaData;
import com.zalroria.boomerang.models.meta.MetaDataGeneric;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;

public class MetaListFragment extends DialogFragment {

    protected View view;
    protected HeaderView headerView;
    protected ItemsSelectedListener itemsSelectedListener;
    private TextView tvDescription;
    protected TextView tvExampleMessage;
    protected MetaRecyclerAdapter adapter;
    /**
     * Rows from the arguments, with the footer appended as the last element; the footer's item
     * name holds the example message.
     */
    protected ArrayList<MetaData> metaDataList = new ArrayList<>();
    private String title = "", description = "";
    private boolean isMultiSelectionEnabled = false;
    /**
     * Item name of the row to select first; "0" and other values get special meaning in
     * subclasses.
     */
    protected String selectedValue;
    /**
     * Format resource taking one argument; 0 means no example message and no footer.
     */
    protected int messageStringResourceId = 0;
    private MetaData footer = new MetaDataGeneric();
    /**
     * Passed to the adapter in initUI, so it must be set before the view is created; onCreate
     * turns it on when a message resource is given.
     */
    protected boolean hasFooter = false;

    public MetaListFragment() {
        // Required empty public constructor
    }

    /**
     * Leaves IS_SELECTION_ENABLED unset, so dialogs built here use single selection.
     */
    public static MetaListFragment getMetaNewInstance(String title, String description,
                                                      ArrayList<MetaData> metaData,
                                                      String selectedString, int messageResourceId,
                                                      ItemsSelectedListener callback) {
        Bundle args = new Bundle();
        args.putString(BundleConstants.KEY_TITLE, title);
        args.putString(BundleConstants.KEY_DESCRIPTION, description);
        args.putParcelableArrayList(BundleConstants.KEY_DATA, metaData);
        args.putParcelable(BundleConstants.CALLBACK, callback);
        args.putString("selected_value", Helper.nullSafeValue(selectedString));
        args.putInt("message_resource_id", messageResourceId);
        MetaListFragment fragment = new MetaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(BundleConstants.KEY_TITLE);
            description = getArguments().getString(BundleConstants.KEY_DESCRIPTION);
            // Copied into a new list so appending the footer leaves the argument's list unchanged.
            metaDataList = new ArrayList<>(getArguments().<MetaData>getParcelableArrayList(BundleConstants.KEY_DATA));
            if (getArguments().containsKey(BundleConstants.IS_SELECTION_ENABLED)) {
                isMultiSelectionEnabled =
                    getArguments().getBoolean(BundleConstants.IS_SELECTION_ENABLED);
            }
            itemsSelectedListener = getArguments().getParcelable(BundleConstants.CALLBACK);
            selectedValue = getArguments().getString("selected_value");
            messageStringResourceId = getArguments().getInt("message_resource_id", 0);
            if (messageStringResourceId != 0)
                hasFooter = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_meta_alert, container, false);
        // The title bar is removed here because Window.requestFeature must be called before the
        // dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);   //remove title bar
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        footer.setItemName("");
        // Added before initUI so the adapter is built with the footer already in the list.
        metaDataList.add(footer);
        initUI();
        registerUiEventListeners();
        loadData();
        setSelectedValue();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT for both sizes makes the dialog fill the screen; this is set in
            // onStart, when the dialog window exists.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    protected void initUI() {
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        headerView = view.findViewById(R.id.headerView);
        tvDescription = view.findViewById(R.id.tvDescription);
        tvExampleMessage = view.findViewById(R.id.tvExampleMessage);
        // Row taps go through onSelectedItem, which subclasses override.
        adapter = new MetaRecyclerAdapter(metaDataList,
            (item, position) -> onSelectedItem(item, position), isMultiSelectionEnabled);
        adapter.setHasFooter(hasFooter);
        recyclerView.setAdapter(adapter);
    }

    protected void onSelectedItem(MetaData item, int position) {
        metaDataList.set(position, item);
        adapter.setSelectedItem(item, position);
        // Choosing row 0 clears the footer message, and any other row recomputes it; the footer,
        // always the last row, is redrawn either way.
        if (position == 0) {
            metaDataList.get(metaDataList.size() - 1).setItemName("");
        } else {
            setSelectedMessage();
        }
        adapter.notifyItemChanged(metaDataList.size() - 1);
    }

    protected void setSelectedMessage() {
        if (messageStringResourceId != 0 && adapter.getSelectedItems().size() > 0) {
            try {
                // The first space-separated word of the selected name is the step in minutes. For
                // "15 min", the slots read 9:00, 9:15, 9:30, 9:45. A name without a leading number
                // throws, the catch swallows it, and the footer keeps its previous text.
                int selectedItem = Integer.parseInt(adapter.getSelectedItems().get(0).getItemName().split(" ")[0]);
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.HOUR_OF_DAY, 9);
                selectedDate.set(Calendar.MINUTE, 0);
                String availableSlots = Dates.toCustomFormat(selectedDate.getTime(), "h:mm");
                // Three steps after the 9:00 start give four times, printed in 12-hour "h:mm" form
                // without an am/pm marker.
                for (int i = 0; i < 3; i++) {
                    selectedDate.add(Calendar.MINUTE, selectedItem);
                    availableSlots += ", " + Dates.toCustomFormat(selectedDate.getTime(), "h:mm");
                }
                metaDataList.get(metaDataList.size() - 1).setItemName(getString(messageStringResourceId, availableSlots));
                adapter.notifyItemChanged(metaDataList.size() - 1);
            } catch (Exception ignored) {
            }
        }
    }

    protected void registerUiEventListeners() {
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {
                // The result is reported before dismiss; Cancel dismisses without calling the
                // listener.
                onSelectedDone();
                dismiss();
            }
        });
    }

    // return selected items
    protected void onSelectedDone() {
        // Nothing is reported when no row is selected; with multi-selection the whole selection
        // list is sent, otherwise only the first item.
        if (adapter.getSelectedItems().size() > 0) {
            if (isMultiSelectionEnabled) {
                itemsSelectedListener.onMultiItemsSelected(adapter.getSelectedItems());
            } else {
                if (adapter.getSelectedItems().size() > 0) {
                    itemsSelectedListener.onSingleItemSelected(adapter.getSelectedItems().get(0));
                }
            }
        }
    }

    protected void loadData() {
        headerView.setTitleText(title);
        if (description != null && !description.isEmpty()) {
            tvDescription.setText(description);
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
        }
    }

    /*
     select the item matching the initial selected value
     */
    protected void setSelectedValue() {
        // Only the first row whose name matches is selected. The footer cannot match, because its
        // name is empty and selectedValue here is not.
        if (selectedValue != null && !selectedValue.isEmpty()) {
            for (int i = 0; i < metaDataList.size(); i++) {
                if (metaDataList.get(i).getItemName().equals(selectedValue)) {
                    metaDataList.get(i).setIsItemSelected(true);
                    adapter.notifyItemChanged(i);
                    adapter.setSelectedItem(metaDataList.get(i), i);
                    break;
                }
            }
            // Called even when no row matched; it then uses whatever the adapter reports as
            // selected.
            setSelectedMessage();
        }
    }
}
