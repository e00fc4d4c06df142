/*
 * A 12-hour TimePicker wheel whose minute column can step by an interval set in XML, while callers
 * still see and pass real minutes. When the interval is not 1, the minute wheel holds indices:
 * output multiplies by defaultMinsInterval and setMinute divides by it. Each wheel change tells
 * the selector at once and restarts an 800 ms timer, and the scroll-end listener runs when the
 * timer fires. setHourAndMinute sets a flag that makes the change listener skip both callbacks
 * while the time is set in code.
 */
package com.zalroria.boomerang.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.annotation.RequiresApi;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TimePickerScrollEndListener;
import com.zalroria.boomerang.callbacks.TimePickerSelector;

import java.util.ArrayList;
import java.util.List;

public class WheelTimePickerView extends TimePicker {

    /**
     * Created in initView, so it posts to the looper of the thread that builds the view.
     */
    private Handler delayHandler;
    private TimePickerSelector timePickerSelector;
    /**
     * A value of 1 means the minute wheel keeps the platform's 0–59 values with no remapping.
     */
    private int defaultMinsInterval = 1;

    private TimePickerScrollEndListener timePickerScrollEndListener;
    private boolean isAnimationEnded = false;
    private boolean isManualInput = false;

    /**
     * Reads the wheel when it fires, not when it is posted, so it reports the position where
     * scrolling stopped.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (timePickerScrollEndListener != null) {
                timePickerScrollEndListener.onEnded(getHour(), getMinute() * defaultMinsInterval);
            }
        }
    };
    private Runnable runnableInstance;

    public WheelTimePickerView(Context context) {
        super(context);
        initView(null);
    }

    public WheelTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public WheelTimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WheelTimePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * The interval must be parsed before the minute wheel is remapped, and the remap runs only
     * when it differs from 1.
     */
    private void initView(AttributeSet attrs) {
        delayHandler = new Handler();
        parseAttributes(attrs);
        setIs24HourView(false);

        if (defaultMinsInterval != 1) {
            setTimePickerInterval(this);
        }
        registerListener();
    }

    /**
     * Finds the platform's internal minute NumberPicker by its system id. Any exception here is
     * caught, leaving the default 0–59 wheel with a step of 1.
     */
    private void setTimePickerInterval(TimePicker timePicker) {

        try {
            NumberPicker minutePicker = timePicker.
                    findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

            // With interval 15, the wheel gets the range 0..(60/15 − 1) = 0..3 and the labels
            // "00", "15", "30", "45", so index 2 shows "30".
            if (defaultMinsInterval != 1) {
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue((60 / defaultMinsInterval) - 1);
                List<String> displayedValues = new ArrayList<>();
                for (int i = 0; i < 60; i = i + defaultMinsInterval) {
                    displayedValues.add(String.format("%02d", i));
                }

                minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            }
        } catch (Exception e) {
            // Going back to 1 keeps the multiply and divide steps in line with the unchanged 0–59
            // wheel.
            defaultMinsInterval = 1;
        }
    }

    private void registerListener() {
        setOnTimeChangedListener(new OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minutes) {
                if (!isManualInput) {
                    if (timePickerSelector != null) {
                        timePickerSelector.onSelectedTime(hourOfDay, minutes * defaultMinsInterval);
                    }
                    if (timePickerScrollEndListener != null) {
                        // Removing before posting restarts the window on each change. Changes at
                        // 0, 300 and 600 ms give one callback at 1400 ms.
                        delayHandler.removeCallbacks(runnable);
                        delayHandler.postDelayed(runnable, 800);
                    }
                }
            }
        });
    }

    @Override
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        super.setOnTimeChangedListener(onTimeChangedListener);
    }

    private void parseAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.TimePicker, 0, 0);

            // Reads the interval from the first TimePicker styleable slot, with a default of 1.
            defaultMinsInterval = typedArray.getInt(0, 1);
            typedArray.recycle();

        }
        applyThemeColors();
    }

    private void applyThemeColors() {

    }

    public void setTimePickerSelector(TimePickerSelector timePickerSelector) {
        this.timePickerSelector = timePickerSelector;
    }

    /**
     * Turns a real minute into a wheel index. With interval 15, minute 37 becomes 37/15 = 2, which
     * shows "30", so values between steps round down.
     */
    @Override
    public void setMinute(int minute) {
        if (defaultMinsInterval != 1) {
            minute = minute / defaultMinsInterval;
        }
        super.setMinute(minute);

    }

    /**
     * On ACTION_DOWN it asks the parent chain not to intercept the rest of the gesture, so an
     * enclosing scroller does not take the wheel's drag. Returning false leaves events with the
     * child wheels.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("TouchEvent","touch event:"+ev.getActionMasked());
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN){
            final ViewParent viewParent = getParent();
            if ( viewParent != null ) {
                viewParent.requestDisallowInterceptTouchEvent(true);
            }
        }

        return false;
    }

    @Override
    public void setHour(int hour) {
        super.setHour(hour);
    }

    /**
     * The flag is true only while the two setters run, so time changes made in code reach neither
     * the selector nor the scroll-end timer.
     */
    public void setHourAndMinute(int hour, int minute) {
        isManualInput = true;
        setHour(hour);
        setMinute(minute);
        isManualInput = false;
    }

    public void setTimePickerScrollEndListener(TimePickerScrollEndListener timePickerScrollEndListener){
        this.timePickerScrollEndListener=timePickerScrollEndListener;
    }
}
