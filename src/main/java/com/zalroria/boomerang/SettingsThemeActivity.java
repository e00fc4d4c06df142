/*
 * Lets the user choose a background theme for one account, whose key comes in the launch intent's
 * "address" extra, by tapping thumbnails in a grid. Each tap previews the theme on the window
 * background at once. ImageAdapter holds two parallel lists, thumbnail drawables and name strings,
 * and tracks the selected position. The name string id of that position is the value that
 * ThemeManager converts into a background resource or a preference string. Confirm and the action
 * bar Up button both save the choice through Preferences, while Cancel and Back leave without
 * saving.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

import java.util.Arrays;
import java.util.List;

public class SettingsThemeActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, which runs before onStart, so onStart can read the selection safely.
     */
    private ImageAdapter adapter;
    /**
     * Account key read from the launch intent; used to look up the current theme and as the key
     * when saving.
     */
    private String address;

    @Override
    protected void onStart() {
        super.onStart();

        int backgroundRes;
        // A selection of -1 means no thumbnail matched the stored theme, so the account's saved
        // background is shown. Otherwise the previewed choice is reapplied, so coming back to this
        // screen keeps the preview.
        if (adapter.getSelectedStringId() < 0) {
            backgroundRes = ThemeManager.getBackground(address);
        } else{
            backgroundRes = ThemeManager.stringIdToBackgroundId(adapter.getSelectedStringId());
        }
        getWindow().setBackgroundDrawableResource(backgroundRes);

        App.getTracker().sendView("Theme settings");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        setContentView(R.layout.activity_settings_theme);
        Bundle bundle = getIntent().getExtras();
        // The extras bundle must be present, because the "address" value drives every theme lookup
        // and save below.
        address = bundle.getString("address");

        GridView gridview = findViewById(R.id.settings_account_theme_list);
        gridview.setAdapter(adapter = new ImageAdapter(this));
        // Highlights the thumbnail of the saved theme; setSelectedByStringId yields -1 if that
        // string id is not in the list.
        adapter.setSelectedByStringId(ThemeManager.getBackgroundStringId(address));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Updating the selection first makes the grid redraw the highlight, and
                // getSelectedStringId below then returns the tapped theme.
                adapter.setSelected(position);
                View view = getWindow().getDecorView();
                Drawable bg = view.getBackground();
                // Detaches the old background drawable from the view before it is replaced, so it
                // no longer calls back into the decor view.
                if (bg != null) {
                    bg.setCallback(null);
                }

                final int backgroundId = ThemeManager.stringIdToBackgroundId(adapter.getSelectedStringId());
                getWindow().setBackgroundDrawableResource(backgroundId);
            }
        });

        final Button confirm = findViewById(R.id.settings_account_theme_confirm);
        final Button cancel = findViewById(R.id.settings_account_theme_cancel);
        Fonts.makeRegular(confirm);
        Fonts.makeRegular(cancel);


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTheme();
                App.getTracker().sendEvent("Theme settings", "save theme via button");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without writing anything; the preview only changed the window
                // background, so the stored theme stays as it was.
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                App.getTracker().sendEvent("Theme settings", "cancel theme");
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Lato Light Titles
        SpannableString s = new SpannableString(getString(R.string.title_activity_settings_theme));
        s.setSpan(new TypefaceSpan("Lato-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like Confirm here: it saves the selected theme and closes.
                saveTheme();
                App.getTracker().sendEvent("Theme settings", "save theme via action bar");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves without saving, the same as Cancel, only with the closing animation added.
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    private void saveTheme() {
        // Converts the highlighted theme's name string id into the form stored in preferences,
        // then writes it under this account and closes.
        String theme = ThemeManager.stringIdToPreferenceString(adapter.getSelectedStringId());
        Preferences.saveTheme(address, theme);
        finish();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    /**
     * Maps grid positions to themes; position i shows thumbIds[i] with label stringIds[i], so both
     * lists must keep the same order and length.
     */
    private static class ImageAdapter extends BaseAdapter {

        private Activity activity;

        public ImageAdapter(Activity activity) {
            this.activity = activity;
        }

        public int getCount() {
            return thumbIds.size();
        }

        /**
         * The grid never looks items up through this method or getItemId; clicks go by position
         * and the selection lives in selected.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Index into the parallel lists, or -1 when nothing is selected; every change goes through
         * setSelected so the grid redraws.
         */
        private int selected = -1;

        public void setSelected(int position) {
            this.selected = position;
            notifyDataSetChanged();
        }

        public void setSelectedByStringId(int id) {
            setSelected(stringIds.indexOf(id));
        }

        /**
         * Returns the name string id of the selected theme, for example
         * R.string.theme_thumbnail_teal at position 2, or -1 when none is selected.
         */
        public int getSelectedStringId() {
            if (selected < 0) return -1;
            return stringIds.get(selected);
        }

        // inflate or reuse a thumbnail view and mark the selected theme
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                v = inflater.inflate(R.layout.theme_thumbnail, null);
                final TextView title = v.findViewById(R.id.theme_thumbnail_name);
                Fonts.makeRegular(title);
            }

            final ImageView image = v.findViewById(R.id.theme_thumbnail_image);
            final TextView text = v.findViewById(R.id.theme_thumbnail_name);

            // The background is set on every bind, not only on inflate, because a recycled view
            // may still show the highlight from another position.
            if (selected == position) {
                image.setBackgroundResource(R.drawable.theme_thumbnail_selected);
            } else {
                image.setBackgroundResource(R.drawable.theme_thumbnail_button);
            }

            image.setImageResource(thumbIds.get(position));
            text.setText(stringIds.get(position));


            return v;
        }

        // references to our images
        private static final List<Integer> thumbIds = Arrays.asList(
                R.drawable.theme_thumbnail_blue,
                R.drawable.theme_thumbnail_dark,
                R.drawable.theme_thumbnail_teal,
                R.drawable.theme_thumbnail_purple,
                R.drawable.theme_thumbnail_neutral,
                R.drawable.theme_thumbnail_wood,
                R.drawable.theme_thumbnail_stone,
                R.drawable.theme_thumbnail_leaf
        );

        /**
         * Name string ids that double as theme identifiers for ThemeManager; the order must match
         * thumbIds.
         */
        private static final List<Integer> stringIds = Arrays.asList(
                R.string.theme_thumbnail_blue,
                R.string.theme_thumbnail_dark,
                R.string.theme_thumbnail_teal,
                R.string.theme_thumbnail_purple,
                R.string.theme_thumbnail_neutral,
                R.string.theme_thumbnail_wood,
                R.string.theme_thumbnail_stone,
                R.string.theme_thumbnail_leaf
        );
    }
}
