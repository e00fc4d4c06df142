/*
 * Fills a schedule panel for one email with several sections: send-later, return-later by time and
 * by location, notes, recurring schedule, and open/click tracking. build() passes the stored email
 * and root view to decorateView. decorateView picks a StorageFacade and then runs one decorate
 * method per section; each one hides its section when its data is absent and otherwise sets text,
 * fonts and click listeners. Buttons that change a schedule go through makeGuardedAction, which
 * asks for confirmation and sends show, accept or decline analytics events. After an accepted
 * change, the returned Email replaces the email field and is passed to the EmailViewBuilder, and
 * build() runs again. setEmailViewBuilder must therefore be called before any confirmed action.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps one email and its view. Every rebuild reads the email field again, so a handler that
 * replaces the field changes what later clicks act on.
 */
public class ScheduleDataViewBuilder {
    /**
     * Root view that holds every section. Dialogs and inflated link rows take their context from
     * it.
     */
    private View view;
    /**
     * Current email. Confirmed actions overwrite it with the Email the action returns, so the next
     * build shows the new schedule.
     */
    private Email email;
    /**
     * Set only through setEmailViewBuilder. Action handlers call it after each change to refresh
     * the email body, so it must be set before any button is confirmed.
     */
    private EmailViewBuilder builder;
    private FragmentActivity activity;
    /**
     * Category for every tracker event sent from this panel. It stays null until
     * setAnalyticsCategory is called.
     */
    private String analyticsCategory;
    /**
     * Created once per builder. Most send and return actions go through it, while skip and cancel
     * on recurring rules call the storage facade directly.
     */
    private ScheduledEmailActionListener actions;

    /**
     * Indexed from 0 for Monday to 6 for Sunday. getPrettyRecurTime looks up each weekday value
     * here, so values must lie in 0..6.
     */
    private static final int[] _weekdays = {
        R.string.monday,
        R.string.tuesday,
        R.string.wednesday,
        R.string.thursday,
        R.string.friday,
        R.string.saturday,
        R.string.sunday,
    };
    /**
     * Indexed by RecurringInfo frequency: 0 years, 1 months, 2 weeks, 3 days, in the same order as
     * _freqPlural. getPrettyRecurTime uses these codes, treating 1 as monthly and 2 as weekly.
     */
    private static final int[] _freqSingular = {
            R.string.recur_text_years_singular,
            R.string.recur_text_months_singular,
            R.string.recur_text_weeks_singular,
            R.string.recur_text_days_singular,
    };
    private static final int[] _freqPlural = {
            R.string.recur_text_years_plural,
            R.string.recur_text_months_plural,
            R.string.recur_text_weeks_plural,
            R.string.recur_text_days_plural,
    };

    /**
     * Ordinal names for set positions 1 to 4, looked up at position - 1. Position -1 is handled
     * separately as last.
     */
    private static final int[] _positions = {
        R.string.first,
        R.string.second,
        R.string.third,
        R.string.fourth,
    };

    /**
     * Nothing is drawn here. The panel fills only when build() or updateContent() runs.
     */
    public ScheduleDataViewBuilder(Email email, View view, FragmentActivity activity) {
        this.email = email;
        this.view = view;
        this.activity = activity;
        this.actions = new ScheduledEmailActionListener(activity);
    }

    public void setAnalyticsCategory(String category) {
        this.analyticsCategory = category;
    }

    public void setEmailViewBuilder(EmailViewBuilder builder) {
        this.builder = builder;
    }

    public void updateContent(Email email) {
        // Equal emails skip the rebuild, so repeated refreshes with unchanged data do nothing. The
        // check calls equals on the stored email, so the field must not be null.
        if (this.email.equals(email)) return;
        this.email = email;
        build();
    }

    public void build() {
        // Can run any number of times, because every section sets its visibility again and
        // replaces its listeners.
        decorateView(email, view);
    }

    /**
     * Work that runs only after the user answers yes in the confirmation dialog.
     */
    private interface GuardedAction {
        void onAccepted();
    }

    /**
     * Returns a listener that opens a cancelable yes/no dialog showing messageId. The callback
     * runs only on yes. Dismissing the dialog with back or an outside touch calls neither button
     * listener, so only the show event is sent.
     */
    private View.OnClickListener makeGuardedAction(final GuardedAction callback,
                                                   final String analyAction, final int messageId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(messageId)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback runs before the accept event, so a callback that
                                // throws also skips that event.
                                callback.onAccepted();
                                App.getTracker().sendEvent(analyticsCategory, analyAction, "accept");
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getTracker().sendEvent(analyticsCategory, analyAction, "decline");
                            }
                        })
                        .show();

                // show() does not wait for an answer, so this show event is sent right after the
                // dialog opens, before any accept or decline event.
                App.getTracker().sendEvent(analyticsCategory, analyAction, "show");
            }
        };
    }

    /**
     * Hides the send-later section when there is no SendLater. Otherwise it fills the time text
     * and wires reschedule, send-now and cancel.
     */
    private void decorateSend(final SendLater send, View parent) {
        if (send == null) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView text = parent.findViewById(R.id.schedule_data_send_text);
        Button reschedule = parent.findViewById(R.id.schedule_data_send_reschedule);
        Button sendNow = parent.findViewById(R.id.schedule_data_send_now);
        Button cancel = parent.findViewById(R.id.schedule_data_send_cancel);
        Fonts.makeRegular(text);
        Fonts.makeRegular(reschedule);
        Fonts.makeRegular(sendNow);
        Fonts.makeRegular(cancel);

        TimeCondition cond = send.getTimeCondition();
        String time = Dates.scheduleData.format(cond.getDate());
        // The if-no-reply flag switches to a second template. The formatted date fills the
        // template's placeholder and the result is parsed as HTML.
        int textId = R.string.schedule_data_send_on;
        if (cond.isIfNoReply()) {
            textId = R.string.schedule_data_send_on_ifnoreply;
        }
        text.setText(Html.fromHtml(App.getContext().getString(textId, time)));

        // Rescheduling asks for no confirmation, and this listener does not rebuild the panel
        // itself.
        reschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.sendLaterReschedule(email);
                App.getTracker().sendEvent(analyticsCategory, "reschedule send later");
            }
        });

        sendNow.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                // When canSendNow is false, a save-in-progress toast is shown instead of sending,
                // and the field and view stay unchanged.
                if (email.canSendNow()) {
                    // The returned Email must replace the field before updateContent and build, or
                    // the redraw would still show the old schedule.
                    email = actions.sendLaterNow(email);
                    builder.updateContent(email);
                    build();
                } else {
                    InAppNotification.showToast(R.string.schedule_data_edit_message_save_in_progress);
                }
            }
        }, "send now", R.string.schedule_data_confirm_send_later_now));

        cancel.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                // Follows the same replace, refresh and rebuild order as send-now, but has no
                // canSendNow check.
                email = actions.sendLaterNever(email);
                builder.updateContent(email);
                build();
            }
        }, "send never", R.string.schedule_data_confirm_send_later_never));
    }

    /**
     * Only called from decorateReturn after its null check, so later is non-null here.
     */
    private void decorateTimedReturn(ReturnLater later, View parent) {
        if (!later.hasTimeCondition()) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView text = parent.findViewById(R.id.schedule_data_timedreturn_text);
        Button reschedule = parent.findViewById(R.id.schedule_data_timedreturn_reschedule);
        Button returnNow = parent.findViewById(R.id.schedule_data_timedreturn_now);
        Button cancel = parent.findViewById(R.id.schedule_data_timedreturn_cancel);
        Fonts.makeRegular(text);
        Fonts.makeRegular(reschedule);
        Fonts.makeRegular(returnNow);
        Fonts.makeRegular(cancel);

        TimeCondition cond = later.getTimeCondition();
        // A return time already past hides the section, e.g. a return set for 9:00 viewed at 9:05.
        // The fonts above are applied even in that case.
        if (new Date().getTime() > cond.getDate().getTime()) {
            parent.setVisibility(View.GONE);
            return;
        }

        String time = Dates.scheduleData.format(cond.getDate());
        int textId = R.string.schedule_data_return_on;
        if (cond.isIfNoReply()) {
            textId = R.string.schedule_data_return_on_ifnoreply;
        }
        text.setText(Html.fromHtml(App.getContext().getString(textId, time)));

        // Like send-later reschedule, this asks for no confirmation and does not rebuild the panel
        // here.
        reschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.returnLaterReschedule(email);
                App.getTracker().sendEvent(analyticsCategory, "reschedule timed return later");
            }
        });

        returnNow.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                email = actions.returnLaterNow(email);
                builder.updateContent(email);
                build();
            }
        }, "timed return now", R.string.schedule_data_confirm_return_later_now));

        cancel.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                email = actions.returnLaterNever(email);
                builder.updateContent(email);
                build();
            }
        }, "timed return never", R.string.schedule_data_confirm_return_later_never));
    }

    /**
     * Shows the location name as two parts. The return-now button maps to returnLaterHere and
     * cancel maps to returnLaterNowhere.
     */
    private void decorateLocationReturn(ReturnLater later, View parent) {
        if (!later.hasLocationCondition()) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView text = parent.findViewById(R.id.schedule_data_locreturn_text);
        Button relocate = parent.findViewById(R.id.schedule_data_locreturn_relocate);
        Button returnNow = parent.findViewById(R.id.schedule_data_locreturn_now);
        Button cancel = parent.findViewById(R.id.schedule_data_locreturn_cancel);
        Fonts.makeRegular(text);
        Fonts.makeRegular(relocate);
        Fonts.makeRegular(returnNow);
        Fonts.makeRegular(cancel);

        // A location condition is present here because hasLocationCondition was checked above.
        RangedLocation loc = later.getLocationCondition().getLocation();
        text.setText(Html.fromHtml(App.getContext().getString(
             R.string.schedule_data_return_at,
             loc.getPrimaryNamePart(),
             loc.getSecondaryNamePart())));

        relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.returnLaterRelocate(email);
                App.getTracker().sendEvent(analyticsCategory, "reschedule loc return later");
            }
        });

        returnNow.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                email = actions.returnLaterHere(email);
                builder.updateContent(email);
                build();
            }
        }, "location return now", R.string.schedule_data_confirm_return_later_now));

        cancel.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                email = actions.returnLaterNowhere(email);
                builder.updateContent(email);
                build();
            }
        }, "location return never", R.string.schedule_data_confirm_return_later_never));
    }

    /**
     * Outer container for both kinds of return. Each child decides its own visibility, so the
     * container can be visible while both children are gone, e.g. a return time that has passed
     * with no location set.
     */
    private void decorateReturn(ReturnLater later, View parent) {
        if (later == null) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        decorateTimedReturn(later, parent.findViewById(R.id.schedule_data_returnlater_time));
        decorateLocationReturn(later, parent.findViewById(R.id.schedule_data_returnlater_location));
    }

    /**
     * The notes section is hidden first and made visible only when notes are shown. Any early
     * return leaves it hidden.
     */
    private void decorateNotes(final ReturnLater later, View parent, StorageFacade storageFacade) {
        parent.setVisibility(View.GONE);
        if (later == null) return;

        if (!later.hasNotes()) {
            return;
        }
      
        // Outlook accounts never show notes, even when the return data has them.
        if(storageFacade.getAccountType() == AccountType.OUTLOOK) {
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView text = parent.findViewById(R.id.schedule_data_notes_text);
        Fonts.makeRegular(text);

        text.setText(later.getNotes());

        ImageButton edit = parent.findViewById(R.id.schedule_data_notes_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited email arrives later through the callback and goes through
                // updateContent, which rebuilds only when it differs from the current one.
                actions.showEditNotes(email, new AsyncResult<Email>() {
                    @Override
                    public void onResult(Email r) {
                        updateContent(r);
                    }
                });
                App.getTracker().sendEvent(analyticsCategory, "clicked edit notes");
            }
        });
    }

    /**
     * Shifts every stored weekday by one when the date falls on a different weekday in local time
     * than in UTC, the UTC value coming from Dates.localToUTC. A null date or matching days
     * returns the same list object that was passed in.
     */
    private List<Integer> adjustDaysToLocalTime(List<Integer> weekdays, Date date) {
        List<Integer> res = weekdays;

        if (date == null) {
            return res;
        }

        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar server = Calendar.getInstance();
        server.setTimeInMillis(Dates.localToUTC(date.getTime()));

        int localDay = local.get(Calendar.DAY_OF_WEEK);
        int serverDay = server.get(Calendar.DAY_OF_WEEK);

        if (localDay == serverDay) {
            return res;
        }

        res = new ArrayList<>(weekdays.size());
        // Days move back one when the UTC weekday is one day after the local one: (0 + 6) % 7
        // = 6, so Monday becomes Sunday. This compares Calendar.DAY_OF_WEEK values, where Sunday
        // is 1 and Saturday is 7, counting across the week boundary.
        if ((serverDay - localDay + 7) % 7 == 1) {
            for (Integer day : weekdays) {
                res.add((day + 6) % 7);
            }

        } else {
            // Any other difference counts as a shift forward: (day + 1) % 7 turns 6 into 0, so
            // Sunday wraps to Monday.
            for (Integer day : weekdays) {
                res.add((day + 1) % 7);
            }
        }

        return res;
    }

    /**
     * Builds the summary from an interval phrase, an optional day part and the start time. For
     * example, weekly with interval 2 and weekdays 0 and 2 (no shift) gives the plural weeks
     * string with 2, then the Monday and Wednesday names joined by commas, then the formatted
     * start time.
     */
    private String getPrettyRecurTime(RecurringInfo rec) {

        // Intervals 0 and 1 take the singular string. The interval is still passed as the format
        // argument.
        int freqString = rec.getInterval() <= 1 ? _freqSingular[rec.getFrequency()] : _freqPlural[rec.getFrequency()];
        String ret = App.getContext().getString(freqString, rec.getInterval());

        List<Integer> weekdays = rec.getWeekdays();
        // Monthly rules with a set position keep their weekdays as stored. Every other rule is
        // shifted to local time using the next occurrence.
        if (rec.getFrequency() == 1) {
            if (rec.getSetPosition() == null) {
                weekdays = adjustDaysToLocalTime(weekdays, rec.getNext());
            }
        } else {
            weekdays = adjustDaysToLocalTime(weekdays, rec.getNext());
        }

        ArrayList<String> daysText = new ArrayList<>(weekdays.size());
        for (int weekday: weekdays) {
            daysText.add(App.getContext().getString(_weekdays[weekday]));
        }

        String days = "";
        // A monthly rule with no set position and seven weekdays is shown as a day of the month
        // taken from the start date, not as a list of weekdays.
        if (rec.getSetPosition() == null && daysText.size() == 7 && rec.getFrequency() == 1) {
            days = ", on day " + Dates.formatDayRecipientInfoTable(rec.getStart());
        } else if (rec.getSetPosition() != null) {
            // Position -1 reads as last, and 1 to 4 map to _positions. For example, position 2
            // with weekday 4 gives the second string lowercased, then the Friday name. Day names
            // here are joined with no separator.
            String num = (rec.getSetPosition() == -1) ? "last" :
                         App.getContext().getString(_positions[rec.getSetPosition() - 1]);
            days = ", " + num.toLowerCase(Locale.getDefault()) + " " + TextUtils.join("", daysText);
        } else if (rec.getFrequency() == 2) {
            days = ", " + TextUtils.join(", ", daysText);
        }

        ret += days + ", " + Dates.formatTimeRecipientInfoTable(rec.getStart());
        return ret;
    }

    /**
     * Fills the schedule, start, next and end rows, then wires reschedule, skip and cancel. Skip
     * and cancel here call the storage facade passed in rather than the action listener.
     */
    private void decorateRecurring(RecurringInfo rec, View parent, StorageFacade storageFacade) {
        if (rec == null) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView schedLabel = parent.findViewById(R.id.schedule_data_recur_schedule_label);
        TextView beginLabel = parent.findViewById(R.id.schedule_data_recur_start_label);
        TextView nextLabel = parent.findViewById(R.id.schedule_data_recur_next_label);
        TextView endLabel = parent.findViewById(R.id.schedule_data_recur_end_label);
        Fonts.makeBold(schedLabel);
        Fonts.makeBold(beginLabel);
        Fonts.makeBold(nextLabel);
        Fonts.makeBold(endLabel);

        TextView sched = parent.findViewById(R.id.schedule_data_recur_schedule);
        TextView begin = parent.findViewById(R.id.schedule_data_recur_start_time);
        TextView next = parent.findViewById(R.id.schedule_data_recur_next_time);
        TextView end = parent.findViewById(R.id.schedule_data_recur_end_time);
        Fonts.makeRegular(sched);
        Fonts.makeRegular(begin);
        Fonts.makeRegular(next);
        Fonts.makeRegular(end);

        sched.setText(getPrettyRecurTime(rec));
        begin.setText(Dates.formatDateRecipientInfoTable(rec.getStart()));
        // A missing next occurrence shows a literal placeholder, and a missing end shows the
        // never-ends string.
        if (rec.getNext() == null) {
            next.setText("???");
        } else {
            next.setText(Dates.formatDateRecipientInfoTable(rec.getNext()));
        }
        if (rec.getEnd() == null) {
            end.setText(R.string.schedule_data_recur_never_ends);
        } else {
            end.setText(Dates.formatDateRecipientInfoTable(rec.getEnd()));
        }

        Button reschedule = parent.findViewById(R.id.schedule_data_recur_reschedule);
        Button skip = parent.findViewById(R.id.schedule_data_recur_skip);
        Button cancel = parent.findViewById(R.id.schedule_data_recur_cancel);
        // All three buttons tint their compound drawables with the current theme's multi-select
        // drawer color.
        TextViewCompat.setCompoundDrawableTintList(reschedule,
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        TextViewCompat.setCompoundDrawableTintList(skip,
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        TextViewCompat.setCompoundDrawableTintList(cancel,
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        Fonts.makeRegular(reschedule);
        Fonts.makeRegular(skip);
        Fonts.makeRegular(cancel);

        // Reschedule acts only inside EmailThreadActivity; from any other activity the click does
        // nothing. It opens a fragment in the thread container, passing the current rule and the
        // account address in a bundle.
        reschedule.setOnClickListener(v -> {
                if(activity instanceof EmailThreadActivity) {
                    ScheduleRecurringMessageFragment srmFragment = new ScheduleRecurringMessageFragment((date, recurringInfo) -> {
                        // After the result arrives, the panel redraws from the response. Then the
                        // thread is fetched from the server and every email in it is refreshed, so
                        // other messages in the thread update as well.
                        AsyncResult<Email> actionResult = new AsyncResult<Email>() {
                            @Override
                            public void onResult(Email response) {
                                ScheduleDataViewBuilder.this.email = response;
                                ScheduleDataViewBuilder.this.builder.updateContent(response);
                                ScheduleDataViewBuilder.this.build();
                                storageFacade.getThreadById(ScheduleDataViewBuilder.this.email.getThreadId())
                                        .fromServer(r -> {
                                            if (r.getEmails().size() > 0) {
                                                for (Email email : r.getEmails()) {
                                                    ScheduleDataViewBuilder.this.builder.updateContent(email);
                                                }
                                                ScheduleDataViewBuilder.this.build();
                                            }
                                        });
                            }
                        };
                        // Inside these lambdas, this is the builder, so this.email is read when
                        // the fragment calls back, not when the listener was set. Back navigation
                        // runs straight after the request is issued, without waiting for the
                        // result.
                        storageFacade.recurringReschedule(recurringInfo, this.email, actionResult);
                        activity.onBackPressed();
                    });

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BundleConstants.RECURRING_INFO, rec);
                    bundle.putString(BundleConstants.CURRENT_ACCOUNT_EMAIL, storageFacade.getEmailAddress().getAddress());
                    srmFragment.setArguments(bundle);

                    ((EmailThreadActivity) activity).getEmailThreadContainer().setVisibility(View.VISIBLE);
                    FragmentHandler.replace(activity.getSupportFragmentManager(), R.id.email_thread_container, srmFragment, "ScheduleRecurringMessageFragment", true, false);
                }
            }
        );

        // Confirmation is required before skipping the next occurrence.
        skip.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                AsyncResult<Email> actionResult = new AsyncResult<Email>() {
                    @Override
                    public void onResult(Email response) {
                        ScheduleDataViewBuilder.this.email = response;
                        ScheduleDataViewBuilder.this.builder.updateContent(response);
                        ScheduleDataViewBuilder.this.build();
                        // Only Outlook accounts fetch the thread again after a skip. If an email
                        // has a recurring rule with no next occurrence, a skip-next error toast is
                        // shown and the loop stops; that email and the ones after it are not
                        // refreshed, but the panel still rebuilds.
                        if (storageFacade.getAccountType() == AccountType.OUTLOOK) {
                            storageFacade.getThreadById(ScheduleDataViewBuilder.this.email.getThreadId())
                                    .fromServer(r -> {
                                        if (r.getEmails().size() > 0) {
                                            for (Email email : r.getEmails()) {
                                                if (email.getScheduleData().getRecurring() != null
                                                        && email.getScheduleData().getRecurring().getNext() == null) {
                                                    InAppNotification.showToast(R.string.error_recurring_skipnext);
                                                    break;
                                                }
                                                ScheduleDataViewBuilder.this.builder.updateContent(email);
                                            }
                                            ScheduleDataViewBuilder.this.build();
                                        }
                                    });
                        }
                    }
                };
                // recurringSkipNext returns an Email at once and also reports later through
                // actionResult, so the panel redraws twice: first from this value, then from the
                // response.
                email = storageFacade.recurringSkipNext(email, actionResult);
                builder.updateContent(email);
                build();
            }
        }, "recurring skip", R.string.schedule_data_confirm_recurring_skip));

        cancel.setOnClickListener(makeGuardedAction(new GuardedAction() {
            @Override
            public void onAccepted() {
                // Cancel uses the returned Email directly and has no asynchronous follow-up.
                email = storageFacade.recurringCancel(email);
                builder.updateContent(email);
                build();
            }
        }, "recurring cancel", R.string.schedule_data_confirm_recurring_cancel));
    }

    private View createLinkView(ScheduledEmailData.TrackingData.LinkTracking link) {
        View linkView = LayoutInflater.from(view.getContext()).inflate(R.layout.track_link_row, null);
        TextView clickCount = linkView.findViewById(R.id.tracking_link_count);
        TextView url = linkView.findViewById(R.id.tracking_link_url);
        TextView firstTime = linkView.findViewById(R.id.tracking_link_first_date);
        TextView lastTime = linkView.findViewById(R.id.tracking_link_last_date);
        Fonts.makeBold(clickCount);
        Fonts.makeRegular(url);
        Fonts.makeRegular(firstTime);
        Fonts.makeRegular(lastTime);

        clickCount.setText(Integer.toString(link.clicks));
        url.setText(Html.fromHtml("<a href='" + link.url + "'>" + link.url.replaceFirst("^http://", "") + "</a>"));
        firstTime.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_first_time,
                Dates.trackTime.format(link.firstClick))));
        lastTime.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_last_time,
                Dates.trackTime.format(link.lastClick))));

        return linkView;
    }

    /**
     * Hides the section when there is no tracking data. Otherwise it fills open counts, open
     * dates, the click total and one table row per link.
     */
    private void decorateTracking(ScheduledEmailData.TrackingData tracking, View parent) {
        if (tracking == null) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        TextView openCount = parent.findViewById(R.id.schedule_data_open_count);
        TextView firstOpen = parent.findViewById(R.id.schedule_data_open_first_date);
        TextView lastOpen = parent.findViewById(R.id.schedule_data_open_last_date);
        TextView clickCount = parent.findViewById(R.id.schedule_data_click_count);
        Fonts.makeRegular(openCount);
        Fonts.makeRegular(firstOpen);
        Fonts.makeRegular(lastOpen);
        Fonts.makeRegular(clickCount);

        // With zero opens, the first-open line becomes invisible but keeps its space, while the
        // last-open line is removed from the layout.
        firstOpen.setVisibility(tracking.openCount == 0 ? View.INVISIBLE : View.VISIBLE);
        lastOpen.setVisibility(tracking.openCount == 0 ? View.GONE : View.VISIBLE);

        // Sums clicks over all links, e.g. links with 3 and 2 clicks show 5. An empty link list
        // gives 0.
        int numClicks = 0;
        for (ScheduledEmailData.TrackingData.LinkTracking link: tracking.linksTracking) {
            numClicks += link.clicks;
        }
        openCount.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_open_count,
                tracking.openCount)));
        // A missing open date fills the template with an empty string.
        firstOpen.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_first_time,
                tracking.firstOpen == null ? "" : Dates.trackTime.format(tracking.firstOpen))));
        lastOpen.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_last_time,
                tracking.lastOpen == null ? "" : Dates.trackTime.format(tracking.lastOpen))));
        clickCount.setText(Html.fromHtml(App.getContext().getString(R.string.schedule_data_track_click_count,
                numClicks)));

        TableLayout table = parent.findViewById(R.id.schedule_data_links);
        table.setVisibility(tracking.linksTracking.size() > 0 ? View.VISIBLE : View.GONE);
        // Old rows are removed first so that repeated builds do not list links twice.
        table.removeAllViews();
        for (ScheduledEmailData.TrackingData.LinkTracking link: tracking.linksTracking) {
            table.addView(createLinkView(link), new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Runs each section decorator in turn against the root view, then sets the edit-message
     * button, toolbar and attachments background from the schedule.
     */
    private void decorateView(Email email, View view) {
        ScheduledEmailData sched = email.getScheduleData();
        StorageFacade storageFacade = Locator.getStorageFacade();
        // In the unified inbox, the storage facade belongs to the account that owns the thread,
        // found from the stored email's thread id; otherwise the default facade is used. This
        // reads this.email, which build always passes as the email argument.
        if (Locator.isUnifiedInbox() && this.email.getThreadId() != null) {
            storageFacade = Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(this.email.getThreadId()));
        }
        decorateSend(sched.getSendLater(), view.findViewById(R.id.schedule_data_sendlater));
        decorateReturn(sched.getReturnLater(), view.findViewById(R.id.schedule_data_returnlater));
        decorateNotes(sched.getReturnLater(), view.findViewById(R.id.schedule_data_notes), storageFacade);
        decorateRecurring(sched.getRecurring(), view.findViewById(R.id.schedule_data_recurring), storageFacade);
        decorateTracking(sched.getTracking(), view.findViewById(R.id.schedule_data_tracking));

        // Toggle edit-message button
        boolean showSidebar = sched.hasSendLater() || sched.hasRecurring();
        // The button appears only when a send-later or recurring schedule exists, and the same
        // flag hides the toolbar.
        Button editMessage = view.findViewById(R.id.full_email_edit_message);
        Fonts.makeRegular(editMessage);
        editMessage.setVisibility(showSidebar ? View.VISIBLE : View.GONE);

        // While schedule data is shown, hide the toolbar and grey the attachments background.
        view.findViewById(R.id.full_email_toolbar).setVisibility(showSidebar ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.full_email_attachments).setBackgroundColor(showSidebar ? 0xfff0f0f0 : 0xffffffff);

        // The listener reads the field at click time, so after an action replaces the email it
        // edits the newest one. The analytics label also comes from that email's recurring flag.
        editMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.showEditMessage(ScheduleDataViewBuilder.this.email);
                boolean hasRecurring = ScheduleDataViewBuilder.this.email.getScheduleData().hasRecurring();
                App.getTracker().sendEvent(analyticsCategory, "edit " + (hasRecurring ? "recurring" : "send later"));
            }
        });
    }

}
