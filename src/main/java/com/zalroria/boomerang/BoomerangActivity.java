/*
 * Lets the user choose when a message is sent later or comes back as a reminder, and returns that
 * choice to the screen that launched it. The launching intent's extras set the mode (send-later or
 * return-later, new or existing email, fresh or editing, relocation), and that same intent object
 * is filled with result extras and passed back through setResult. A time can come from a preset
 * button, the recurring-schedule fragment, or the date and time fields plus confirm; every route
 * ends in the three-argument selectDate, which validates the time and finishes. The location route
 * for existing emails first passes a Play Services check, then a disclosure dialog and runtime
 * location permission requests, then ToLocationActivity, whose result is handled in
 * onActivityResult. specifiedDate is the one Calendar shared by the pickers, the two text fields
 * and the confirm button.
 */
package com.zalroria.boomerang;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.storage.Boomerang;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.conditions.ConditionTypes;
import com.zalroria.boomerang.storage.conditions.LocationCondition;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.ui.ScheduleRecurringMessageFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.DatePickerFragment;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.TimePickerFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Caller contract: start with EMAIL_ID for an existing email, BOOMERANG_TYPE to pick the mode and
 * EDIT_BOOMERANG to edit. On RESULT_OK, read BOOMERANG_RESULT, EMAIL_ID, EDIT_TYPE and the
 * "RecurringInfo" JSON string from the returned intent.
 */
public class BoomerangActivity extends FragmentActivity {
    /**
     * Boolean extra. When true and not in return-later mode, the if-no-reply checkbox is hidden
     * because showIfNoReply becomes false.
     */
    public static final String IS_NEW_THREAD = "com.zalroria.boomerang.BoomerangActivity.IsNew";
    /**
     * Bundle extra used in both directions: its presence marks an existing email on input, and it
     * is written back unchanged through emailId.toBundle() on output.
     */
    public static final String EMAIL_ID = "com.zalroria.boomerang.BoomerangActivity.EmailId";
    /**
     * Output only: the chosen Boomerang as a bundle, holding either a time condition or a location
     * condition.
     */
    public static final String BOOMERANG_RESULT = "com.zalroria.boomerang.BoomerangActivity.BoomerangResult";
    /**
     * Only the exact string "return-later" selects reminder mode. Any other value, or no value,
     * gives send-later.
     */
    public static final String BOOMERANG_TYPE = "com.zalroria.boomerang.BoomerangActivity.Type";
    /**
     * Output string, "return-later" or "send-later". It is set only when editing or relocating, so
     * the caller can tell which stored item to replace.
     */
    public static final String EDIT_TYPE = "com.zalroria.boomerang.BoomerangActivity.EditType";
    /**
     * Input bundle of an existing boomerang. Its presence alone switches on edit mode.
     */
    public static final String EDIT_BOOMERANG = "com.zalroria.boomerang.BoomerangActivity.EditBoomerang";
    /**
     * Long epoch-millis extra: the time an existing reminder on this thread returns.
     * showErrorDialogIfNecessary rejects any send time after it.
     */
    public static final String RETURN_LATER_TIME = "com.zalroria.boomerang.BoomerangActivity.ReturnLater";
    /**
     * Boolean extra that opens the location flow at once. The activity then closes itself if that
     * flow is cancelled.
     */
    public static final String RELOCATE = "com.zalroria.boomerang.BoomerangActivity.Relocate";
    /**
     * Request code for ToLocationActivity. Only this code is acted on in onActivityResult.
     */
    private static final int BOOMERANG_TO_LOCATION_CODE = 18;
    /**
     * Every location permission request uses this one code, whether it asks for coarse and fine or
     * for background alone. onRequestPermissionsResult therefore branches on SDK level, not on
     * which request was made.
     */
    private static final int ACCESS_LOCATION_PERMISSION_REQUEST_CODE = 0;

    private boolean isNewThread;
    private boolean isNewEmail;
    private boolean isReturnLater;
    private boolean isEditting;
    /**
     * True for existing threads and for any return-later use. It controls both whether the
     * checkbox is shown and whether its state is read in selectDate.
     */
    private boolean showIfNoReply;
    private boolean isRelocation;
    private EmailId emailId;
    /**
     * Starts as an empty SendLater or ReturnLater, or one rebuilt from EDIT_BOOMERANG. It is
     * replaced by withTimeCondition's return value when a time is chosen.
     */
    private Boomerang result;
    /**
     * Time being built through the date and time fields. setDate changes only year, month and day,
     * and setTime changes only hour and minute.
     */
    private Calendar specifiedDate;
    /**
     * The launching intent. It is reused as the result intent, so any extras it came with go back
     * to the caller as well.
     */
    private Intent prevIntent;
    private String analyticsCategory = "";
    /**
     * Seeded from Preferences and set to true in memory after the first background-only request. A
     * later tap on the all-time dialog then opens app settings instead of asking again.
     */
    private boolean isAllowAllTimeDialogShown = false;
    /**
     * Null unless RETURN_LATER_TIME was passed. It acts as the latest allowed send time.
     */
    private Calendar returnLater;

    /**
     * Reapplies the theme background and reports a screen view on every start. analyticsCategory
     * is already set by onCreate at this point.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView(analyticsCategory);
    }

    /**
     * Reads the mode from the intent, seeds result and specifiedDate, wires every button, and
     * fills the date and time fields.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource flag, so only device configurations that set it to true are locked to
        // portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        // The theme must be set before setContentView, or the layout inflates with the manifest
        // theme.
        setTheme(ThemeManager.getBoomerangActivityTheme());
        setContentView(R.layout.activity_boomerang);

        prevIntent = getIntent();

        // The -1 default never applies here, because the extra is known to be present.
        if (prevIntent.hasExtra(RETURN_LATER_TIME)) {
            returnLater = Calendar.getInstance();
            returnLater.setTimeInMillis(prevIntent.getLongExtra(RETURN_LATER_TIME, -1));
        }
        isAllowAllTimeDialogShown = Preferences.getAllowAllTimeDialogStatus();
        isReturnLater = "return-later".equals(prevIntent.getStringExtra(BOOMERANG_TYPE));
        isNewThread = prevIntent.getBooleanExtra(IS_NEW_THREAD, false);
        // An existing email is signalled only by the presence of EMAIL_ID, not by its contents.
        isNewEmail = !prevIntent.hasExtra(EMAIL_ID);
        isEditting = prevIntent.hasExtra(EDIT_BOOMERANG);
        // Existing thread: shown. New thread in send-later: hidden. New thread in return-later:
        // shown.
        showIfNoReply = !isNewThread || isReturnLater;

        isRelocation = prevIntent.getBooleanExtra(RELOCATE, false);

        // emailId stays null for new emails. Later uses are reached only when isNewEmail is false,
        // or from the location button, whose container is hidden for new emails.
        if (!isNewEmail) {
            emailId = EmailId.make(prevIntent.getBundleExtra(EMAIL_ID));
        }

        final ConditionTypes existingConditionType;
        if (!isEditting) {  // coming from scratch
            existingConditionType = ConditionTypes.ALWAYS;
            // A fresh pick starts the fields at the current date and time.
            specifiedDate = Calendar.getInstance();
            result = isReturnLater ? ReturnLater.empty : SendLater.empty;
        } else {
            Bundle bundle = prevIntent.getBundleExtra(EDIT_BOOMERANG);
            specifiedDate = Calendar.getInstance();
            result = isReturnLater ? new ReturnLater(bundle) : new SendLater(bundle);
            // An edited boomerang with only a location condition gets type LOCATION. The checkbox
            // below then shows as checked, since that type is not ALWAYS.
            if (!result.hasTimeCondition()) {  // location only?
                existingConditionType = ConditionTypes.LOCATION;
            } else {
                existingConditionType = result.getTimeCondition().getType();
                // Loads the stored time into specifiedDate so the fields open on the current
                // schedule.
                specifiedDate.setTime(result.getTimeCondition().getDate());
            }
        }
        // Clears seconds so a confirmed custom time falls on a whole minute. For example, 14:05:37
        // becomes 14:05:00.
        specifiedDate.set(Calendar.SECOND, 0);

        // Gives, for example, "Return later boomerang". This string is the category for every
        // analytics event sent from this screen.
        analyticsCategory = isReturnLater ? "Return later" : "Send later";
        analyticsCategory += " boomerang";

        TextView title = findViewById(R.id.boomerang_title);
        title.setText(isReturnLater ? R.string.boomerang_title_remindme : R.string.boomerang_title_sendlater);

        Fonts.makeLight(title);

        final CheckBox conditionCheckbox = findViewById(R.id.boomerang_condition);
        conditionCheckbox.setVisibility(showIfNoReply ? View.VISIBLE : View.GONE);
        conditionCheckbox.setChecked(ConditionTypes.ALWAYS != existingConditionType);
        Fonts.makeRegular(conditionCheckbox);

        View remindMeTimetable = findViewById(R.id.boomerang_remindme_timetable);
        View sendLaterTimetable = findViewById(R.id.boomerang_sendlater_timetable);

        // Exactly one of the two preset tables is visible, chosen by mode.
        remindMeTimetable.setVisibility(isReturnLater ? View.VISIBLE : View.GONE);
        sendLaterTimetable.setVisibility(isReturnLater ? View.GONE : View.VISIBLE);

        // Buttons from both tables plus the location button. Hidden buttons are still wired,
        // because the same layout serves both modes.
        List<Integer> buttonIds = Arrays.asList(
                R.id.boomerang_remindme_time_7pm,
                R.id.boomerang_remindme_time_tmrwmorning,
                R.id.boomerang_remindme_time_tmrwafternoon,
                R.id.boomerang_remindme_time_2days,
                R.id.boomerang_remindme_time_7days,
                R.id.boomerang_remindme_time_2weeks,
                R.id.boomerang_remindme_time_1month,
                R.id.boomerang_remindme_time_random,
                R.id.boomerang_to_location,
                R.id.boomerang_sendlater_time_2hr,
                R.id.boomerang_sendlater_time_4hr,
                R.id.boomerang_sendlater_time_tmrwmorning,
                R.id.boomerang_sendlater_time_tmrwafternoon,
                R.id.boomerang_sendlater_time_2days,
                R.id.boomerang_sendlater_time_4days,
                R.id.boomerang_sendlater_time_1week,
                R.id.boomerang_sendlater_time_2weeks,
                R.id.boomerang_sendlater_time_1month
        );

        // The view id picks both the target time and its label. The label is null for ids that
        // idToDescription does not list.
        View.OnClickListener buttonOnClickListener = v -> {
            selectDate(idToDate(v.getId()), idToDescription(v.getId()), null);
            App.getTracker().sendEvent(analyticsCategory, "Predefined time: " + idToDescription(v.getId()));
        };

        // Converts dp to pixels. At density 2.0, sides and top get 24 px and the bottom gets 32
        // px.
        float scale = getResources().getDisplayMetrics().density;
        Set<Integer> buttonIdsWithSubtext = new HashSet<>(Arrays.asList(
                R.id.boomerang_sendlater_time_1week,
                R.id.boomerang_sendlater_time_2weeks,
                R.id.boomerang_sendlater_time_1month
        ));
        for (int i : buttonIds) {
            Button b = findViewById(i);
            b.setOnClickListener(buttonOnClickListener);
            // Shrinks any second line of the button label. See formatButtonText.
            b.setText(formatButtonText(b.getText().toString()));
            Fonts.makeRegular(b);
            // Adjust padding for buttons with subtext
            if (buttonIdsWithSubtext.contains(i)) {
                int dpSide = (int) (12 * scale);
                int dpExtra = (int) (16 * scale);
                b.setPadding(dpSide, dpSide, dpSide, dpExtra);
            }
        }

        // With a unified inbox, storage is looked up by the email's own account. Otherwise the
        // current account's storage is used. The result decides the address given to the recurring
        // fragment and whether location is offered.
        StorageFacade storageFacade;
        if (emailId != null && Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageByEmailId(emailId);
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        Button scheduleRecurringButton = findViewById(R.id.boomerang_sendlater_time_schedule_recurring);
        // The fragment returns its chosen time and recurrence model through this callback. The
        // schedule-recurring id is not listed in idToDescription, so the description passed on is
        // null.
        scheduleRecurringButton.setOnClickListener(v -> {
            final Fragment currFragment = new ScheduleRecurringMessageFragment((time, recurringInfoModel) ->
                    selectDate(time, idToDescription(v.getId()), recurringInfoModel));

            final Bundle bundle = new Bundle();
            // The fragment needs the sending account's address in its arguments before it is
            // attached.
            bundle.putString(BundleConstants.CURRENT_ACCOUNT_EMAIL, storageFacade.getEmailAddress().getAddress());
            currFragment.setArguments(bundle);

            FragmentHandler.replace((getSupportFragmentManager()), R.id.boomerangActivity, currFragment, "ScheduleRecurringMessageFragment", true, false);
        });

        // This listener replaces the preset listener given to the same button in the loop above.
        // If the loop ran after this block, the button would act as a preset time.
        Button toLocationButton = findViewById(R.id.boomerang_to_location);
        // Outlook accounts get no location option. The button is hidden and keeps only the preset
        // listener.
        if (storageFacade.getAccountType() == AccountType.OUTLOOK) {
            toLocationButton.setVisibility(View.GONE);
        } else {
            toLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checkPlayServices has already shown its own dialog when it returns false, so
                    // the tap simply ends.
                    if (!checkPlayServices()) {
                        return;
                    }
                    // The location screen opens only with coarse, fine and, from Q on, background
                    // location all granted. Otherwise the disclosure dialog comes before any system prompt.
                    if (ContextCompat.checkSelfPermission(BoomerangActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(BoomerangActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            || ContextCompat.checkSelfPermission(BoomerangActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        Intent intent = new Intent(BoomerangActivity.this, ToLocationActivity.class);
                        startActivityForResult(intent, BOOMERANG_TO_LOCATION_CODE);
                    } else {
                        showLocationDisclosure();
                    }
                }
            });
        }

        // Location is offered only for existing emails. This keeps emailId non-null when
        // onActivityResult writes it back.
        findViewById(R.id.boomerang_to_location_container).setVisibility(isNewEmail ? View.GONE : View.VISIBLE);
        // Runs the location button's listener immediately, with no tap, so a relocation goes
        // straight to the permission or location screen.
        if (isRelocation) {
            toLocationButton.performClick();    //Handle the case when user try to relocate
        }
        EditText boomerangSpecificDate = findViewById(R.id.boomerang_specific_date);
        EditText boomerangSpecificTime = findViewById(R.id.boomerang_specific_time);
        Button confirm = findViewById(R.id.boomerang_confirm);
        Button cancel = findViewById(R.id.boomerang_cancel);

        Fonts.makeRegular(boomerangSpecificDate);
        Fonts.makeRegular(boomerangSpecificTime);
        Fonts.makeRegular(confirm);
        Fonts.makeRegular(cancel);

        // Tapping a field opens a picker. The picker's callback writes into specifiedDate and
        // refreshes the field text.
        boomerangSpecificDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        boomerangSpecificTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog();
            }
        });

        // Confirms the custom date and time with no description and no recurrence. Validation
        // still runs inside selectDate.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDate(specifiedDate.getTime());
                App.getTracker().sendEvent(analyticsCategory, "save boomerang");
            }
        });

        // "Save" is shown when editing or in reminder mode, and the schedule label otherwise.
        confirm.setText(isReturnLater || isEditting ? R.string.save : R.string.boomerang_schedule);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the launching intent with RESULT_CANCELED. No result extras have been
                // written at this point.
                setResult(Activity.RESULT_CANCELED, prevIntent);
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                App.getTracker().sendEvent(analyticsCategory, "cancel boomerang");
            }
        });

        // Fills both fields from specifiedDate. This also sends "change date" and "change time"
        // events each time the screen opens.
        setDate(specifiedDate.get(Calendar.YEAR), specifiedDate.get(Calendar.MONTH), specifiedDate.get(Calendar.DAY_OF_MONTH));
        setTime(specifiedDate.get(Calendar.HOUR_OF_DAY), specifiedDate.get(Calendar.MINUTE));

        Fonts.makeBold((TextView) findViewById(R.id.boomerang_label_specifictime));
    }

    /**
     * Example: "2 weeks\nMon 9 AM" has its newline at index 7, so the span covers index 7 to the
     * end. A label with no newline gets a span starting at its own length, which styles nothing.
     */
    private Spannable formatButtonText(String buttonText) {
        // Format subtext lines as small text
        int firstNewline = buttonText.indexOf("\n");
        if (firstNewline < 0) {
            firstNewline = buttonText.length();
        }
        Spannable span = new SpannableString(buttonText);
        span.setSpan(new TextAppearanceSpan(this, R.style.BoomerangMenuButtonSubtext), firstNewline, buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Plays the closing slide animation after the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    /**
     * Only RESULT_OK with data from ToLocationActivity builds a result. The location result is
     * always wrapped in a ReturnLater, whatever the mode, and replaces any time condition. A
     * cancelled relocation finishes without setResult, so the caller sees a cancelled result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == BOOMERANG_TO_LOCATION_CODE) {
                RangedLocation rangedLocation = new RangedLocation(data.getBundleExtra("com.zalroria.boomerang.ToLocation.Result"));
                Boomerang boomerang = ReturnLater.empty.withLocationCondition(new LocationCondition(rangedLocation));
                // emailId is non-null here, because the location button is only reachable for
                // existing emails.
                prevIntent.putExtra(EMAIL_ID, emailId.toBundle());
                prevIntent.putExtra(BOOMERANG_RESULT, boomerang.toBundle());
                if (isRelocation) { //Handle the case when user try to relocate
                    prevIntent.putExtra(EDIT_TYPE, "return-later");
                }
                setResult(Activity.RESULT_OK, prevIntent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.transition_boomerang_swoop_out);
            }
        } else {
            if (isRelocation) {
                finish();
            }
        }
    }

    /**
     * On Q and later, all-time access opens the location screen. A denied or empty first grant
     * stops. Any other outcome explains why all-time access is needed: the first tap asks for
     * background location alone, and later taps open app settings. Before Q, both grants open the
     * screen. If the system would show a rationale, the request is repeated; otherwise the user is
     * sent to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACCESS_LOCATION_PERMISSION_REQUEST_CODE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if(isLocationAllowedAllTime(BoomerangActivity.this)){
                    // Also reached when the background-only request below is granted, because that
                    // request reports back with the same code.
                    startActivityForResult(new Intent(BoomerangActivity.this, ToLocationActivity.class),BOOMERANG_TO_LOCATION_CODE );
                }else {

                    // grantResults[0] matches the first permission asked. That is coarse location
                    // for the disclosure request, or background location for the repeat request.
                    if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                        return;
                    }
                   final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BoomerangActivity.this, ThemeManager.getDialogTheme()))
                            .setMessage(R.string.txt_need_location_all_time)
                            .setNegativeButton(R.string.no_thanks, null)
                            .setPositiveButton(R.string.grant_permission,  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                               if(isAllowAllTimeDialogShown){
                                   Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                   intent.setData(Uri.parse("package:" + getPackageName()));
                                   startActivity(intent);
                               }
                               else {
                                   isAllowAllTimeDialogShown = true;
                                   ActivityCompat.requestPermissions(BoomerangActivity.this, new String[]{
                                           Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                   }, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);
                               }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }else {
                // Indices follow the requested order: 0 is coarse and 1 is fine. Fewer than two
                // results, such as an interrupted request, count as a denial.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(BoomerangActivity.this, ToLocationActivity.class);
                    startActivityForResult(intent, BOOMERANG_TO_LOCATION_CODE);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                 final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BoomerangActivity.this, ThemeManager.getDialogTheme()))
                         .setMessage(R.string.boomerang_tolocation_permission_denied)
                         .setNegativeButton(R.string.no_thanks, null)
                         .setPositiveButton(R.string.grant_permissions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                      ActivityCompat.requestPermissions(BoomerangActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,}, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BoomerangActivity.this, ThemeManager.getDialogTheme()))
                            .setMessage(R.string.boomerang_tolocation_permission_do_not_ask_again)
                            .setNegativeButton(R.string.no_thanks, null)
                            .setPositiveButton(R.string.go_to_system_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    //[min, max]
    private int getRandomInt(int min, int max) {
        // Example: min 15 and max 45 gives 15 + round(30 × r) with r in [0, 1). Both 15 and 45 are
        // possible results.
        return min + (int) Math.round((max - min) * Math.random());
    }

    /**
     * Builds the target from the current time with seconds cleared. An id that is not listed
     * returns the current time unchanged.
     */
    private Date idToDate(int id) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);

        switch (id) {
            // Example: at 20:10, 19:00 to 19:30 today is already past, so the time moves to
            // tomorrow. At 18:00, it stays today.
            case R.id.boomerang_remindme_time_7pm: {
                Date now = calendar.getTime();
                calendar.set(Calendar.HOUR_OF_DAY, 19);
                calendar.set(Calendar.MINUTE, getRandomInt(0, 30));
                if (calendar.getTime().before(now))
                    calendar.add(Calendar.DATE, 1);
                break;
            }
            case R.id.boomerang_remindme_time_tmrwmorning:
            case R.id.boomerang_sendlater_time_tmrwmorning:
                // The day is moved first and the hour and minute are set after, so the minute
                // lands between 6:00 and 6:30 the next day.
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                calendar.set(Calendar.MINUTE, getRandomInt(0, 30));
                break;
            case R.id.boomerang_remindme_time_tmrwafternoon:
            case R.id.boomerang_sendlater_time_tmrwafternoon:
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 13);
                calendar.set(Calendar.MINUTE, getRandomInt(15, 45));
                break;
            case R.id.boomerang_remindme_time_2days:
            case R.id.boomerang_sendlater_time_2days:
                calendar.add(Calendar.DATE, 2);
                break;
            case R.id.boomerang_remindme_time_7days:
            case R.id.boomerang_sendlater_time_1week:
                calendar.add(Calendar.DATE, 7);
                break;
            case R.id.boomerang_remindme_time_2weeks:
            case R.id.boomerang_sendlater_time_2weeks:
                calendar.add(Calendar.DATE, 14);
                break;
            case R.id.boomerang_remindme_time_1month:
            case R.id.boomerang_sendlater_time_1month:
                // Calendar clamps to the end of a shorter month. For example, January 31 plus one
                // month becomes the last day of February.
                calendar.add(Calendar.MONTH, 1);
                break;
            // Adds 0 to 30 days, then sets a random hour and minute. If that lands earlier than
            // now on the same day, it moves forward one day.
            case R.id.boomerang_remindme_time_random: {
                Date now = calendar.getTime();
                calendar.add(Calendar.DATE, getRandomInt(0, 30));
                calendar.set(Calendar.HOUR_OF_DAY, getRandomInt(0, 23));
                calendar.set(Calendar.MINUTE, getRandomInt(0, 59));
                if (calendar.getTime().before(now))
                    calendar.add(Calendar.DATE, 1);
                break;
            }
            case R.id.boomerang_sendlater_time_2hr:
                // Calendar.add with HOUR_OF_DAY adds whole hours and rolls into the next day when
                // needed, so 23:00 plus 2 becomes 01:00 the next day.
                calendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.boomerang_sendlater_time_4hr:
                calendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.boomerang_sendlater_time_4days:
                calendar.add(Calendar.DATE, 4);
                break;
        }

        return calendar.getTime();
    }

    /**
     * Gives the localized label for a preset id, or null for any other id. The null then travels
     * into the TimeCondition description.
     */
    private String idToDescription(int id) {
        int strId;

        switch (id) {
            case R.id.boomerang_remindme_time_7pm:
                strId = R.string.compose_boomerang_7pm;
                break;
            case R.id.boomerang_remindme_time_tmrwmorning:
            case R.id.boomerang_sendlater_time_tmrwmorning:
                strId = R.string.compose_boomerang_tmrwmorning;
                break;
            case R.id.boomerang_remindme_time_tmrwafternoon:
            case R.id.boomerang_sendlater_time_tmrwafternoon:
                strId = R.string.compose_boomerang_tmrwafternoon;
                break;
            case R.id.boomerang_remindme_time_2days:
            case R.id.boomerang_sendlater_time_2days:
                strId = R.string.compose_boomerang_2days;
                break;
            case R.id.boomerang_remindme_time_7days:
            case R.id.boomerang_sendlater_time_1week:
                strId = R.string.compose_boomerang_7days;
                break;
            case R.id.boomerang_remindme_time_2weeks:
            case R.id.boomerang_sendlater_time_2weeks:
                strId = R.string.compose_boomerang_2weeks;
                break;
            case R.id.boomerang_remindme_time_1month:
            case R.id.boomerang_sendlater_time_1month:
                strId = R.string.compose_boomerang_1month;
                break;
            case R.id.boomerang_remindme_time_random:
                strId = R.string.compose_boomerang_random;
                break;
            case R.id.boomerang_sendlater_time_2hr:
                strId = R.string.boomerang_sendlater_time_2hr;
                break;
            case R.id.boomerang_sendlater_time_4hr:
                strId = R.string.boomerang_sendlater_time_4hr;
                break;
            case R.id.boomerang_sendlater_time_4days:
                strId = R.string.boomerang_sendlater_time_4days;
                break;
            default:
                return null;
        }

        return getString(strId);
    }

    /**
     * Resolves the message through the application context, filling the format placeholders from
     * args.
     */
    private void showErrorDialog(int msgId, Object... args) {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper((this), ThemeManager.getDialogTheme()))
                .setMessage(App.getContext().getString(msgId, args))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /*
     * checks for message time valid
     */
    private boolean showErrorDialogIfNecessary(Date date) {
        // A rejected time returns true, and the caller stops before changing the intent or
        // finishing. Example: the reminder returns at 17:00 and a send time of 18:00 is chosen, so
        // the error is shown. A send time exactly equal to the reminder passes, because before()
        // is strict.
        if (date.before(new Date())) {
            showErrorDialog(R.string.boomerang_error_past);
            return true;
        } else if (returnLater != null && returnLater.getTime().before(date)) { //if already a ReturnLater out there for this thread
            showErrorDialog(R.string.boomerang_error_return_before_send, DatePickerFragment.dateFormatter.format(returnLater.getTime()),
                    TimePickerFragment.timeFormatter.format(returnLater.getTime()));
            return true;
        } else
            return false;
    }

    /**
     * Route for the custom date and time: no description and no recurrence.
     */
    private void selectDate(Date date) {
        selectDate(date, null, null);
    }

    /**
     * Validation comes first, so a bad time leaves the screen open with the intent untouched.
     * After that the call always ends the activity with RESULT_OK.
     */
    private void selectDate(Date date, String description, RecurringInfoModel recurringInfo) {
        if (showErrorDialogIfNecessary(date))
            return;

        if (isEditting) {
            prevIntent.putExtra(EDIT_TYPE, isReturnLater ? "return-later" : "send-later");
        }
        ConditionTypes conditionType = ConditionTypes.ALWAYS;
        // The checkbox state is read only when it is shown. A hidden checkbox can never produce
        // IF_NO_REPLY.
        if (showIfNoReply) {
            if (((CheckBox) findViewById(R.id.boomerang_condition)).isChecked()) {
                conditionType = ConditionTypes.IF_NO_REPLY;
                App.getTracker().sendEvent(analyticsCategory, "Selected 'if no response'");
            }
        }
        TimeCondition timeCondition = new TimeCondition(conditionType, date, description);
        result = result.withTimeCondition(timeCondition);
        if (!isNewEmail) {
            prevIntent.putExtra(EMAIL_ID, emailId.toBundle());
        }
        prevIntent.putExtra(BOOMERANG_RESULT, result.toBundle());
        // The extra is always written. It holds the model as JSON, or a null string for
        // single-time picks.
        prevIntent.putExtra("RecurringInfo", recurringInfo != null ? new Gson().toJson(recurringInfo) : null);
        setResult(Activity.RESULT_OK, prevIntent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.transition_boomerang_swoop_out);
    }

    private void showDatePickerDialog() {
        // The picker calls setDate with the chosen values. The hour and minute already in
        // specifiedDate are kept.
        DatePickerFragment dateFragment = new DatePickerFragment((year, month, day) -> setDate(year, month, day));
        dateFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void showTimePickerDialog() {
        TimePickerFragment timeFragment = new TimePickerFragment((hour, minute) -> setTime(hour, minute));
        timeFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Writes the hour and minute into specifiedDate and refreshes the time field from it.
     */
    private void setTime(int hourOfDay, int minute) {
        specifiedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        specifiedDate.set(Calendar.MINUTE, minute);
        EditText time = findViewById(R.id.boomerang_specific_time);
        time.setText(TimePickerFragment.timeFormatter.format(specifiedDate.getTime()));
        App.getTracker().sendEvent(analyticsCategory, "change time");
    }

    private void setDate(int year, int month, int day) {
        // The month is zero-based, as Calendar expects. Hour and minute are left unchanged.
        specifiedDate.set(year, month, day);
        EditText date = findViewById(R.id.boomerang_specific_date);
        date.setText(DatePickerFragment.dateFormatter.format(specifiedDate.getTime()));
        App.getTracker().sendEvent(analyticsCategory, "change date");
    }

    /**
     * Returns true only when Play Services reports success. A recoverable error shows the
     * library's fix dialog with request code 9000, and any other error shows an
     * unsupported-location message.
     */
    private boolean checkPlayServices() {
        final Context context = App.getContext();
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            App.getTracker().sendEvent(analyticsCategory, "Asked user to install Play Services");
        } else {
            showErrorDialog(R.string.error_tolocation_not_supported);
            App.getTracker().sendEvent(analyticsCategory, "Showed tolocation unsupported error");
        }
        return false;
    }

   /**
    * Shows a custom-layout disclosure before any system permission prompt. The window is made
    * transparent so the layout's own background shows. Only "Allow" goes on to the permission
    * request.
    */
   private void showLocationDisclosure(){
       AlertDialog.Builder builder = new AlertDialog.Builder(BoomerangActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
       LayoutInflater inflater = getLayoutInflater();
       View dialogLayout = inflater.inflate(R.layout.layout_location_disclosure_dialog,null);
       Button btnAllow = dialogLayout.findViewById(R.id.btnAllow);
       Button btnNoThanks = dialogLayout.findViewById(R.id.btnNoThanks);
       builder.setView(dialogLayout);
       builder.setCancelable(true);
       AlertDialog alertDialog = builder.create();
       if(alertDialog != null) {
           alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
           alertDialog.show();
           btnNoThanks.setOnClickListener(view -> alertDialog.dismiss());
           btnAllow.setOnClickListener(view -> {
                                                alertDialog.dismiss();
                                                requestLocationPermission();
                                            });
       }
    }

/**
 * On R and later, background location is left out here. It is asked for separately after the
 * all-time explanation in onRequestPermissionsResult. On Q it is requested together with coarse
 * and fine.
 */
private void requestLocationPermission(){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);
    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);
    }else{
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_REQUEST_CODE);
    }
}

/**
 * On Q and later this needs both coarse and background location. Below Q it always returns true,
 * so the background check applies only where that permission exists.
 */
private boolean isLocationAllowedAllTime(Context context) {
    final boolean isNearbyGranted = ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The R and Q branches compute the same value and differ only in their log text.
        final boolean isBackgroundGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && isNearbyGranted;
        if (isBackgroundGranted) {
            Log.e("PERMISSION", "Location is allowed all the time");
            return true;
        } else {
            Log.e("PERMISSION", "Location is not allowed all the time.");
            return false;
        }
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        final boolean isBackgroundGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && isNearbyGranted;
        if (isBackgroundGranted) {
            Log.e("PERMISSION", "Location is allowed all the time");
            return true;
        } else {
            Log.e("PERMISSION", "Location is not allowed.");
            return false;
        }

    } else {
        return true;
    }
}

}
