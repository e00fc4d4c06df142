package com.zalroria.boomerang;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalroria.boomerang.ui.FtueFragment;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Preferences;

/**
 * Displays First-Time User Experience (FTUE) activity to users via tutorial
 */
public class FtueActivity extends AppCompatActivity {

    /**
     * The number of pages (wizard steps) to show in this demo.
     */
    private static final int NUM_PAGES = 9;
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Whether to redirect to the theme selector when the tutorial is completed.
     */
    private boolean redirectToTheme;
    /**
     * Whether the user is an outlook account.
     */
    private boolean isOutlookAccount;

    @Override
    protected void onStart() {
        super.onStart();
        App.getTracker().sendView("FTUE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftue);

        Intent intent = getIntent();
        redirectToTheme = intent.getBooleanExtra("redirect-to-theme", false);
        isOutlookAccount = intent.getBooleanExtra("is-outlook-account", false);

        mPager = findViewById(R.id.ftuepager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Rebuilding the menu on each page change keeps Previous enabled only after page 0 and
        // switches Next to Finish on the last page.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // invalidateOptionsMenu needs API 14; below that no menu is shown at all (see
                // selectMenu).
                if (Build.VERSION.SDK_INT >= 14) {
                    invalidateOptionsMenu();
                }
                // Positions are 0-based; the event uses 1-based page numbers, for example position
                // 0 is logged as "Show page 1".
                App.getTracker().sendEvent("FTUE", "Show page " + (position + 1));
            }
        });

        // The custom title is only set on API 14 and later.
        if (Build.VERSION.SDK_INT >= 14) {
            SpannableString spannableString = new SpannableString(getString(R.string.ftue_getting_started));
            spannableString.setSpan(new TypefaceSpan("Lato-Bold"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(spannableString);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return selectMenu(menu);
    }

    /**
     * Also rebuilds the menu here, so the state from selectMenu is current each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return selectMenu(menu);
    }

    /**
     * Builds the Previous/Next menu and returns false below API 14 to hide it. clear() comes first
     * because this runs on every prepare; without it, each call would add another Next item. Next
     * is added in code so its title can change: on the last page, index NUM_PAGES - 1 = 8, it
     * reads Finish.
     */
    private boolean selectMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < 14) {
            return false;
        }
        menu.clear();
        getMenuInflater().inflate(R.menu.activity_ftue, menu);

        MenuItem item = menu.findItem(R.id.action_previous);
        item = item.setEnabled(mPager.getCurrentItem() > 0);
        item.setTitle(R.string.ftue_previous);
        // add the finish item
        item = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
                mPager.getCurrentItem() == mPagerAdapter.getCount() - 1 ? getString(R.string.ftue_finish) : getString(R.string.ftue_next));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up skips the remaining pages and completes the tutorial immediately.
            case android.R.id.home:
                completed();
                return true;
            // Previous is disabled on page 0, so the index never drops to -1.
            case R.id.action_previous:
                // set the previous page
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                App.getTracker().sendEvent("FTUE", "ActionBar previous");
                return true;
            // Next on the last page (index 8 of 9) finishes the tutorial instead of paging.
            case R.id.action_next:
                // if this is the last page, trigger completed()
                if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
                    completed();
                    App.getTracker().sendEvent("FTUE", "ActionBar finish");
                } else {
                    // set the next page
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                    App.getTracker().sendEvent("FTUE", "ActionBar next");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the user presses Finish or the Up button.
     */
    public void completed() {
        // Without a redirect, navigates up to the account type selector. With a redirect, the
        // theme screen is opened from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
        // NO_HISTORY keeps that screen off the back stack. This activity is not finished in the
        // redirect branch.
        if(!redirectToTheme) {
            NavUtils.navigateUpTo(this, new Intent(App.getContext(), AccountTypeSelectorActivity.class));
        }
        else {
            // redirect to theme selector
            Intent intent = new Intent(App.getContext(), SettingsThemeActivity.class);
            intent.putExtra("address", Preferences.getCurrentAddress());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            App.getContext().startActivity(intent);
        }
    }

    /**
     * A simple pager adapter that represents 9 wizard steps, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The state adapter may destroy off-screen pages and call getItem again, so each page is
         * rebuilt from the position and the two flags alone.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called for positions 0 to NUM_PAGES - 1, that is 0–8.
            return FtueFragment.create(position, redirectToTheme, isOutlookAccount);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
