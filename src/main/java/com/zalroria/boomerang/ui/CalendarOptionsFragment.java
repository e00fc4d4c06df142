package com.zalroria.boomerang.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.util.FragmentHandler;

/**
 * The calendar tools offered from compose: suggest meeting times, share free/busy times, or a
 * scheduling link. The arguments carry the three screens, ready made, under "SuggestTimeFragment",
 * "ShareFreeBusyFragment" and "BookableScheduleFragment", plus the message's "to" addresses (when
 * there are any) and "subject", which go on to the suggest times screen.
 */
public class CalendarOptionsFragment extends BaseFragment {

    public static final String CalendarOptionsFragment = "CalendarOptionsFragment";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_calendar_options;
    }

    @Override
    protected void initUI() {
        view.findViewById(R.id.calendarOptions).setBackgroundResource(ThemeManager.getCurrentBackground());
    }

    @Override
    protected void registerUiEvents() {
        view.findViewById(R.id.compose_close).setOnClickListener(v -> {
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(CalendarOptionsFragment, "Click close");
        });
        view.findViewById(R.id.layoutSuggestTimes).setOnClickListener(v -> {
            Bundle args = new Bundle();
            if (requireArguments().containsKey("to")) {
                args.putSerializable("to", requireArguments().getSerializable("to"));
            }
            args.putString("subject", requireArguments().getString("subject"));
            open("SuggestTimeFragment", SuggestTimeFragment.TAG, args);
        });
        view.findViewById(R.id.layoutShareFreeBusy).setOnClickListener(v ->
                open("ShareFreeBusyFragment", ShareFreeBusyFragment.TAG, null));
        view.findViewById(R.id.layoutBookableSchedule).setOnClickListener(v ->
                open("BookableScheduleFragment", "BookableScheduleFragment", null));
    }

    /**
     * Shows the screen kept under key in place of this one, and in its place on the back stack
     * too, so that one back (or an insert) from it returns to compose.
     */
    private void open(String key, String tag, Bundle args) {
        Fragment fragment = (Fragment) requireArguments().getParcelable(key);
        if (args != null) {
            fragment.setArguments(args);
        }
        App.getTracker().sendEvent(CalendarOptionsFragment, "Open " + tag);
        getParentFragmentManager().popBackStack();
        FragmentHandler.replace(getParentFragmentManager(), R.id.composeEmailContainer, fragment, tag, true, false);
    }
}
