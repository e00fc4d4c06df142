/*
 * Shows seven toggleable day buttons, Sunday first, and keeps each button's checked state and
 * colours in step. initView inflates the layout, binds the buttons into weekDays, reads the
 * optional unchecked colour, tags each button with its 1-based day number and installs the click
 * handlers. All later calls share that array and that colour. Days are numbered 1 (Sunday) to 7
 * (Saturday) throughout: in click callbacks, in setDaySelected, setDayEnabled and setSelectedDays,
 * and in the Calendar constants that getSelectedDays returns.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.DayStateChangeListener;
import com.zalroria.boomerang.ui.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class WeekDaySelectorView extends LinearLayout {

    /**
     * Index 0 is Sunday and index 6 is Saturday, so a 1-based day number d lives at weekDays[d -
     * 1].
     */
    CheckedTextView[] weekDays = new CheckedTextView[7];
    /**
     * Background tint for unchecked days. It also decides the text colour, because only the
     * default white gives unchecked days black text.
     */
    int unselectedColor = Color.WHITE;

    public WeekDaySelectorView(Context context) {
        super(context);
        initView(null);
    }

    public WeekDaySelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public WeekDaySelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public WeekDaySelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void parseAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            // Reads the first attribute of the DaySelector styleable as the unchecked tint,
            // falling back to white. With no attribute set, the field keeps its white default.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.DaySelector, 0, 0);
            unselectedColor = typedArray.getColor(0, Color.WHITE);
        }
        applyThemeColors();
    }

    /**
     * Inflation must come before findViewById, and the colour must be parsed before the loop below
     * so the first tint uses it.
     */
    private void initView(AttributeSet attributeSet) {
        inflate(getContext(), R.layout.layout_day_selector_view, this);
        weekDays[0] = findViewById(R.id.daySun);
        weekDays[1] = findViewById(R.id.dayMon);
        weekDays[2] = findViewById(R.id.dayTue);
        weekDays[3] = findViewById(R.id.dayWed);
        weekDays[4] = findViewById(R.id.dayThu);
        weekDays[5] = findViewById(R.id.dayFri);
        weekDays[6] = findViewById(R.id.daySat);
        parseAttributes(attributeSet);

        for (int i = 0; i < weekDays.length; i++) {
            CheckedTextView checkedTextView = weekDays[i];
            // The tag holds the 1-based day number that the click handler parses and reports, for
            // example index 2 (Tuesday) gets "3".
            checkedTextView.setTag("" + (i + 1));
            checkedTextView.setBackgroundTintList(ColorStateList.valueOf(unselectedColor));
            // A coloured unchecked tint gets white text, matching what changeSelectState applies
            // later.
            if (unselectedColor != Color.WHITE) {
                checkedTextView.setTextColor(Color.WHITE);
            }
        }
        setUiListener();
    }

    private void setUiListener() {
        for (int i = 0; i < weekDays.length; i++) {
            CheckedTextView view = weekDays[i];
            view.setOnClickListener(ui -> {
                int dayIndex = Integer.parseInt(ui.getTag().toString());
                // The button is toggled before it is recoloured and before the listener runs, so
                // both see the new state.
                view.setChecked(!view.isChecked());
                changeSelectState(view);
                // Only user clicks reach the listener; setDaySelected and setSelectedDays change
                // state without notifying it.
                if (dayStateChangeListener != null) {
                    dayStateChangeListener.onStateChanged(view.isChecked(), dayIndex);
                }
            });
        }
    }

    /**
     * Expects a day number from 1 to 7, which maps to weekDays[dayIndex - 1].
     */
    public void setDaySelected(Integer dayIndex) {
        CheckedTextView view = weekDays[dayIndex - 1];
        view.setChecked(true);
        changeSelectState(view);
    }

    /**
     * Checks exactly the listed days and unchecks the rest by merging the sorted list against days
     * 1 to 7. The sort reorders the caller's list in place. For [5, 1], sorted to [1, 5], Sunday
     * and Thursday end up checked and the other five unchecked; an empty list unchecks every day.
     */
    public void setSelectedDays(ArrayList<Integer> schedules) {
        Collections.sort(schedules);
        // -1 means no listed day is left to match.
        int currIndex = -1;
        if (schedules.size() > 0) {
            currIndex = 0;
        }
        for (int i = 0; i < 7; i++) {
            if (currIndex != -1 && i + 1 == (schedules.get(currIndex))) {
                setDaySelected(schedules.get(currIndex));
                currIndex++;
                if (currIndex == schedules.size()) { // All Done
                    currIndex = -1;
                }
            } else {
                CheckedTextView view = weekDays[i];
                view.setChecked(false);
                changeSelectState(view);
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Checked days take the theme's multi-select colour. With the white default, text turns white
     * when checked and black when not; with any other unchecked colour, text stays white.
     */
    private void changeSelectState(CheckedTextView view) {
        view.setBackgroundTintList(ColorStateList.valueOf(
                view.isChecked() ? ThemeManager.getCurrentMultiSelectDrawerColor() : unselectedColor));

        if (unselectedColor == Color.WHITE) {
            view.setTextColor(
                    view.isChecked()
                            ? Color.WHITE
                            : Color.BLACK);
        } else {
            view.setTextColor(Color.WHITE);
        }
    }

    private void applyThemeColors() {
    }

    /**
     * dayIndex is 1-based like the other day methods. Enabling or disabling resets the tint to
     * white or light grey whatever the checked state, and that tint lasts until the next recolour.
     */
    public void setDayEnabled(int dayIndex, boolean state) {
        CheckedTextView view = weekDays[dayIndex - 1];
        setViewEnabled(view, state);
    }

    private void setViewEnabled(CheckedTextView view, boolean state) {
        view.setEnabled(state);
        if (state) {
            view.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            view.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
        }
    }

    /**
     * Calendar.SUNDAY through Calendar.SATURDAY are 1 to 7, so the result uses the same numbering
     * as the tags, in ascending order.
     */
    public ArrayList<Integer> getSelectedDays() {
        ArrayList<Integer> selectedDays = new ArrayList<>();
        if (weekDays[0].isChecked()) selectedDays.add(Calendar.SUNDAY);
        if (weekDays[1].isChecked()) selectedDays.add(Calendar.MONDAY);
        if (weekDays[2].isChecked()) selectedDays.add(Calendar.TUESDAY);
        if (weekDays[3].isChecked()) selectedDays.add(Calendar.WEDNESDAY);
        if (weekDays[4].isChecked()) selectedDays.add(Calendar.THURSDAY);
        if (weekDays[5].isChecked()) selectedDays.add(Calendar.FRIDAY);
        if (weekDays[6].isChecked()) selectedDays.add(Calendar.SATURDAY);
        return selectedDays;
    }

    /**
     * Null until set; until then, clicks update the UI without notifying anyone.
     */
    private DayStateChangeListener dayStateChangeListener = null;

    public void setDayStateChangeListener(DayStateChangeListener dayStateChangeListener) {
        this.dayStateChangeListener = dayStateChangeListener;
    }
}
