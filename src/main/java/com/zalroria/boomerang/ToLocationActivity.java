/*
 * Lets the user pick a target location and returns it to the caller as a bundle in the result
 * intent. The input view lists the current location first, then the places saved for the current
 * email address, and typing a query and pressing Enter swaps the list for Geocoder matches.
 * Tapping an entry resolves it asynchronously through actualize, switches to the confirmation view
 * and records non-current choices as recent places. In the confirmation view a map shows a marker
 * and a range circle, and a four-step slider (specifity 0 to 3) sets both the circle radius and
 * the zoom. Saved places are stored per address as a JSON array in private SharedPreferences,
 * newest first, with at most five kept.
 */
package com.zalroria.boomerang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.receivers.LocationClientErrorReceiver;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ToLocationActivity extends AppCompatActivity {

    /**
     * Extra key under which the chosen location's bundle is placed in the result intent.
     */
    public static final String TOLOCATION_RESULT = "com.zalroria.boomerang.ToLocation.Result";
    /**
     * Name of the SharedPreferences file holding recent places; each key in it is an email address
     * and each value a JSON array.
     */
    private static final String SAVED_LOCATIONS = "com.zalroria.saved-locs";

    /**
     * Zoom levels for specifity 0, 1, 2 and 3; a larger range uses a smaller zoom value so that
     * the whole circle stays visible.
     */
    private static float SMALL_ZOOM = 18;
    private static float MED_ZOOM = 15;
    private static float LARGE_ZOOM = 11.8f;
    private static float XL_ZOOM = 8.5f;

    /**
     * Shows location client errors as toasts; it is only registered while the activity is resumed.
     */
    private LocationClientErrorReceiver receiver;

    @Override
    protected void onStart() {
        super.onStart();
        int backgroundRes = ThemeManager.getCurrentBackground();
        getWindow().setBackgroundDrawableResource(backgroundRes);
        App.getTracker().sendView("Location Selection");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so no toast is shown while the
        // activity is in the background.
        receiver.registerReceivers(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before calling super, mirroring the order used in onResume.
        receiver.unregisterReceivers(this);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_location);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        initSelectLocation();
        initConfirmUi();

        receiver = new LocationClientErrorReceiver(new LocationClientErrorReceiver.ErrorListener() {
            @Override
            public void onError(String errorDescription) {
                InAppNotification.showToast(errorDescription);
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Lato Light Titles
        SpannableString s = new SpannableString(getString(R.string.boomerang_tolocation_title));
        s.setSpan(new TypefaceSpan("Lato-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back here: from the confirmation view it returns to the list,
                // and only from the list does it close the activity.
                if (findViewById(R.id.boomerang_tolocation_confirmation).getVisibility() == View.VISIBLE) {
                    showLocationSelection();
                } else {
                    finish();
                    overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the confirmation view; only from the list view does it fall through to
        // the default, which finishes the activity.
        if (findViewById(R.id.boomerang_tolocation_confirmation).getVisibility() == View.VISIBLE) {
            showLocationSelection();
        } else {
            super.onBackPressed();
        }
    }

    private void showLocationSelection() {
        findViewById(R.id.boomerang_tolocation_input).setVisibility(View.VISIBLE);
        findViewById(R.id.boomerang_tolocation_confirmation).setVisibility(View.GONE);
    }

    /**
     * Called once for each resolved choice. Each call clears the map and replaces the slider and
     * confirm listeners, so they always act on the most recently chosen location.
     */
    private void showConfirmUi(final RangedLocation location) {
        findViewById(R.id.boomerang_tolocation_input).setVisibility(View.GONE);
        findViewById(R.id.boomerang_tolocation_confirmation).setVisibility(View.VISIBLE);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.boomerang_tolocation_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                // Returns without drawing if no map instance was delivered.
                if (map == null) {
                    return;
                }
                // Removes the marker and circle left from an earlier choice before drawing the new
                // one.
                map.clear();


                // Any specifity outside 1 to 3 keeps the closest zoom; for example specifity 2
                // gives zoom 11.8, and the circle uses the location's own range radius.
                float zoom = SMALL_ZOOM;
                final float radius = location.getRangeRadius();
                if (location.getSpecifity() == 1)
                    zoom = MED_ZOOM;
                if (location.getSpecifity() == 2)
                    zoom = LARGE_ZOOM;
                if (location.getSpecifity() == 3)
                    zoom = XL_ZOOM;


                LatLng latLng = location.getLatLng();

                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                map.moveCamera(CameraUpdateFactory.zoomTo(zoom));

                map.addMarker(new MarkerOptions()
                        .position(latLng));

                // The circle reference is kept so the slider can resize it without redrawing the
                // marker.
                final Circle circle = map.addCircle(new CircleOptions()
                        .center(latLng)
                        .strokeWidth(4)
                        .radius(radius)
                        .strokeColor(-13388315)
                        .fillColor(573814245));

                final SeekBar slider = findViewById(R.id.boomerang_tolocation_accuracy);

                // Installed before setProgress below, so a progress change made there already
                // reaches this listener.
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    float zoom;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Same mapping as in onMapReady; any progress outside 0 to 3 keeps
                        // SMALL_ZOOM.
                        zoom = SMALL_ZOOM;
                        if (progress == 0)
                            zoom = SMALL_ZOOM;
                        else if (progress == 1)
                            zoom = MED_ZOOM;
                        else if (progress == 2)
                            zoom = LARGE_ZOOM;
                        else if (progress == 3)
                            zoom = XL_ZOOM;
                        // The radius comes from RangedLocation's own specifity-to-range table
                        // rather than from the zoom, so the circle and the camera change together.
                        circle.setRadius(RangedLocation.specifityToRange(progress));
                        map.moveCamera(CameraUpdateFactory.newLatLng(location.getLatLng()));
                        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                        // Writing the slider value back into the location means the bundle
                        // returned on confirm carries the accuracy the user picked.
                        location.setSpecifity(progress);
                    }
                });

                // Starts the slider at the location's stored specifity, so the slider agrees with
                // the zoom and circle drawn above.
                slider.setProgress(location.getSpecifity());

                Button confirm = findViewById(R.id.boomerang_tolocation_confirm);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses the launching intent as the result data, so extras the caller
                        // passed in come back along with the chosen location.
                        Intent data = getIntent();
                        data.putExtra(TOLOCATION_RESULT, location.toBundle());
                        setResult(RESULT_OK, data);
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.transition_boomerang_swoop_out);
                    }
                });
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from.
        if (v == null) {
            return;
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showErrorDialog(int msg, Object... args) {
        // Wraps this activity in the app's dialog theme; msg is a string resource that is
        // formatted with args.
        Context context = new ContextThemeWrapper(this, ThemeManager.getDialogTheme());
        new AlertDialog.Builder(context)
                .setMessage(App.getContext().getString(msg, args))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showLocationError() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // If both providers are on, the failure is not due to a disabled provider, so only a plain
        // error is shown; otherwise the dialog offers to open the system location settings.
        if (gps_enabled && network_enabled) {
            showErrorDialog(R.string.error_unknown_current_location);
        } else {
            Context context = new ContextThemeWrapper(this, ThemeManager.getDialogTheme());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(App.getContext().getString(R.string.error_gps_disabled)).setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            final Intent panelIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(panelIntent);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    private void saveLocation(EmailAddress address, RangedLocation location) {
        SharedPreferences sp = getSharedPreferences(SAVED_LOCATIONS, MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Reads the recent-place list for this address; a missing key gives "[]", an empty list.
        String val = sp.getString(address.getAddress(), "[]");
        List<RangedLocation> list = RangedLocation.parseJsonArray(val);
        // A repeat pick, found through RangedLocation.equals, is taken out so it can move to the
        // front instead of appearing twice.
        if (list.contains(location)) {
            list.remove(location);
        } else {
            // A new place is added only after the list is cut to at most four: with five stored,
            // the last and oldest one is dropped, then the insert below brings it back to five.
            if (list.size() > 4) {
                list.remove(list.size() - 1);
            }
        }
        // Newest first, so the list view shows the latest pick directly below the current
        // location.
        list.add(0, location);

        JsonArray array = RangedLocation.toJsonArray(list);
        spe.putString(address.getAddress(), array.toString());
        // commit writes synchronously, so the new list is stored by the time the next read
        // happens.
        spe.commit();
    }

    private List<RangedLocation> getSavedLocations(EmailAddress address) {
        SharedPreferences sp = getSharedPreferences(SAVED_LOCATIONS, MODE_PRIVATE);
        String val = sp.getString(address.getAddress(), "[]");
        return RangedLocation.parseJsonArray(val);
    }

    private void initSelectLocation() {
        List<RangedLocation> data = new ArrayList<RangedLocation>();
        // The current location always takes the first row, followed by saved places in stored
        // order.
        data.add(RangedLocation.getCurrentLocation());
        EmailAddress emailAddress = Locator.getStorageFacade().getEmailAddress();
        data.addAll(getSavedLocations(emailAddress));

        final LayoutInflater inflater = getLayoutInflater();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row button carries its RangedLocation as the tag, which getView sets on
                // every bind.
                RangedLocation location = (RangedLocation) v.getTag();
                location.actualize(ToLocationActivity.this, new AsyncResult<RangedLocation>() {
                    @Override
                    public void onResult(RangedLocation loc) {
                        // A null result means the location could not be resolved, so a dialog
                        // explains why instead of opening the confirmation view.
                        if (loc == null) {
                            showLocationError();
                            return;
                        }
                        hideKeyboard();
                        showConfirmUi(loc);
                        // The current location is never stored as a recent place; only a concrete
                        // place chosen from the list or from search results is stored.
                        if (!loc.isCurrentLocation()) {
                            EmailAddress emailAddress = Locator.getStorageFacade().getEmailAddress();
                            saveLocation(emailAddress, loc);
                        }
                    }
                });
            }
        };

        // The adapter starts with current and saved places; a search later replaces that whole
        // list with geocoder matches.
        final LocationAdapter adapter = new LocationAdapter(inflater, data, listener);

        ListView list = findViewById(R.id.boomerang_tolocations_options);
        list.setAdapter(adapter);
        final EditText search = findViewById(R.id.boomerang_tolocation_search);
        Fonts.makeRegular(search);
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    final String addressString = search.getText().toString();
                    AsyncResult<List<Address>> cb = new AsyncResult<List<Address>>() {
                        @Override
                        public void onResult(List<Address> addresses) {
                            // A null list means the geocoder threw an I/O error; an empty list is
                            // not treated as an error and simply clears the options.
                            if (addresses == null) {
                                showErrorDialog(R.string.error_finding_address);
                                return;
                            }
                            // Each Address becomes a plain result row, which getView shows through
                            // the result button.
                            List<RangedLocation> locs = new ArrayList<RangedLocation>(addresses.size());
                            for (Address address : addresses) {
                                locs.add(new RangedLocation(address));
                            }
                            adapter.updateLocations(locs);
                        }
                    };
                    submitSearch(addressString, cb);
                    hideKeyboard();
                    // Returning true consumes the Enter key; any other key returns false and
                    // passes through to the text field as normal.
                    return true;
                }

                return false;
            }
        });
    }

    private void submitSearch(final String address, final AsyncResult<List<Address>> callback) {
        new AsyncTask<String, Integer, List<Address>>() {
            // Runs off the main thread because Geocoder lookups can block on the network; at most
            // seven matches are requested.
            protected List<Address> doInBackground(String... a) {
                String val = a[0];
                Geocoder geocoder = new Geocoder(ToLocationActivity.this);
                List<Address> addresses = null;

                try {
                    addresses = geocoder.getFromLocationName(val, 7);
                } catch (IOException e) {
                    /*
                     * Catch network or other I/O problems.
                     */
                    Intent intent = new Intent();
                    // On I/O failure the message is broadcast locally as a location error, and
                    // addresses stays null so the callback shows the search error dialog.
                    intent.setAction("com.zalroria.boomerang.geofence.ACTION_LOCATION_ERROR")
                            .addCategory("com.zalroria.boomerang.geofence.CATEGORY_LOCATION_SERVICES")
                            .putExtra("com.zalroria.boomerang.geofence.EXTRA_ERROR_STRING", e.getMessage());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                return addresses;
            }

            // Runs on the main thread, so the callback may update the adapter and show dialogs.
            protected void onPostExecute(List<Address> addresses) {
                callback.onResult(addresses);
            }

        }.execute(address);
    }

    private void initConfirmUi() {
        TextView title = findViewById(R.id.boomerang_tolocation_accuracy_title);
        Fonts.makeRegular(title);

        final SeekBar slider = findViewById(R.id.boomerang_tolocation_accuracy);

        TextView small = findViewById(R.id.boomerang_tolocation_small);
        TextView medium = findViewById(R.id.boomerang_tolocation_medium);
        TextView large = findViewById(R.id.boomerang_tolocation_large);
        TextView xlarge = findViewById(R.id.boomerang_tolocation_xlarge);

        Fonts.makeRegular(small);
        Fonts.makeRegular(medium);
        Fonts.makeRegular(large);
        Fonts.makeRegular(xlarge);

        // Each label jumps the slider to one specifity step from 0 to 3; the map reacts only once
        // showConfirmUi has installed the slider listener.
        small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slider.setProgress(0);
            }
        });
        medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slider.setProgress(1);
            }
        });
        large.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slider.setProgress(2);
            }
        });
        xlarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slider.setProgress(3);
            }
        });

        Fonts.makeRegular((Button) findViewById(R.id.boomerang_tolocation_confirm));
    }

    /**
     * Row adapter for the option list; every row has three buttons and shows just one of them,
     * chosen by the location's kind.
     */
    private static class LocationAdapter extends BaseAdapter {

        private List<RangedLocation> locations;
        private LayoutInflater inflater;
        private View.OnClickListener listener;

        public LocationAdapter(LayoutInflater inflater, List<RangedLocation> locations, View.OnClickListener listener) {
            this.locations = locations;
            this.inflater = inflater;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the list object instead of copying it; later edits by the caller to that list
         * would show up here.
         */
        public void updateLocations(List<RangedLocation> locations) {
            this.locations = locations;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse the recycled view instead of inflating a new one
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.location_options, null);
            }


            // Looked up on every bind because a recycled row may now hold a different kind of
            // location.
            Button saved = v.findViewById(R.id.boomerang_tolocation_opt_saved);
            Button current = v.findViewById(R.id.boomerang_tolocation_opt_current);
            Button result = v.findViewById(R.id.boomerang_tolocation_opt_result);


            // only hit cost associated with setting these on creation on first inflate
            if (convertView == null) {
                Fonts.makeRegular(saved);
                Fonts.makeRegular(current);
                Fonts.makeRegular(result);
                saved.setOnClickListener(listener);
                current.setOnClickListener(listener);
                result.setOnClickListener(listener);
            }

            RangedLocation loc = locations.get(position);

            // A location that is neither saved nor current is a search result and uses the result
            // button.
            boolean default_display = !loc.isSavedLocation() && !loc.isCurrentLocation();

            boolean is_saved = loc.isSavedLocation();
            boolean is_current = loc.isCurrentLocation();
            boolean show_results = default_display;

            // The current-location button keeps the text from its layout; other kinds show the
            // primary name, followed by the secondary part in grey through an HTML font tag.
            if (!loc.isCurrentLocation()) {
                String html = loc.getPrimaryNamePart();
                html += " <font color=\"#999999\">";
                html += loc.getSecondaryNamePart() + "</font>";
                Spanned formatted = Html.fromHtml(html);
                if (default_display)
                    result.setText(formatted);
                else
                    saved.setText(formatted);
            }
            saved.setVisibility(is_saved ? View.VISIBLE : View.GONE);
            current.setVisibility(is_current ? View.VISIBLE : View.GONE);
            result.setVisibility(show_results ? View.VISIBLE : View.GONE);
            // Tags are reset on every bind so a recycled row never hands the click listener the
            // location of an older row.
            saved.setTag(loc);
            current.setTag(loc);
            result.setTag(loc);


            return v;
        }
    }
}
