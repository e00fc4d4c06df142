package com.zalroria.boomerang.ui.bookable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The two pages of the times screen, in the order of its tabs: the week's recurring slots, then
 * the calendar of single days. Both pages are children of the times screen and reach its slot
 * lists through BookableTimesCallback.
 */
public class SelectTimesPagerAdapter extends FragmentStateAdapter {

    public SelectTimesPagerAdapter(@NonNull BookableTimesFragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return position == 0 ? SelectTimesWeeklyFragment.newInstance() : SelectTimesIndividualFragment.newInstance();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
