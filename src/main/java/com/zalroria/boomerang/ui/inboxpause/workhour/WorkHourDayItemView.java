/*
 * A compound row that shows one weekday and its work-hour ranges. It inflates its layout into
 * itself and fills the day and timing text, either from XML attributes or from setDay and
 * setTimings. Taps are forwarded to a WorkHourItemClickListener, whose callbacks receive the view
 * itself and can read getDayId and getDayName from it. The listener is set after construction, and
 * taps that arrive before it is set are dropped.
 */
package com.zalroria.boomerang.ui.inboxpause.workhour;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourItemClickListener;
import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WorkHourDayItemView extends ConstraintLayout {
    private WorkHourItemClickListener workHourItemClickListener;
    private ImageView imvCopyWorkHours;
    private ImageView imvArrow;
    private TextView tvDay;
    private TextView tvTiming;

    /**
     * Calendar day-of-week constant. It stays SUNDAY until setDay is called, even when the XML
     * attribute shows another day name.
     */
    private int dayId = Calendar.SUNDAY;

    public WorkHourDayItemView(Context context) {
        super(context);
        initView(null);
    }

    public WorkHourDayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public WorkHourDayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public WorkHourDayItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * Every constructor ends here. The layout must be inflated before the child lookups, and the
     * children must exist before parseAttributes writes their text.
     */
    private void initView(@Nullable AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_item_schedule_work_day, this);
        tvDay = findViewById(R.id.tvDay);
        tvTiming = findViewById(R.id.tvTiming);
        imvCopyWorkHours = findViewById(R.id.imvCopyWorkHours);
        imvArrow = findViewById(R.id.imvArrow);
        parseAttributes(attrs);
        setOnUiClickListener();
    }

    private void setOnUiClickListener() {
        imvCopyWorkHours.setOnClickListener(view -> {
            // The null check means taps made before setWorkHourItemClickListener is called are
            // ignored rather than failing.
            if (workHourItemClickListener != null)
                workHourItemClickListener.onClickedCopy(WorkHourDayItemView.this);
        });

        // The copy icon handles its own click, so this row-wide handler reports taps on the rest
        // of the item.
        setOnClickListener(view -> {
            if (workHourItemClickListener != null) {
                workHourItemClickListener.onItemClicked(WorkHourDayItemView.this);
            }
        });
    }

    private void parseAttributes(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            // Values are read by index within the ScheduleWorkHourAttr styleable. Index 0 fills
            // the day text and index 2 the timing text, and a true boolean at index 1 reveals the
            // divider, which otherwise keeps the visibility set in the layout.
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ScheduleWorkHourAttr, 0, 0);
            String dayName = array.getString(0);
            String timing = array.getString(2);
            tvDay.setText(dayName);
            tvTiming.setText(timing);
            if (array.getBoolean(1, false))
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
            // Recycling returns the TypedArray to the framework, so it must come after the last
            // read.
            array.recycle();
        }
        applyThemeColors();
    }

    private void applyThemeColors() {
    }

    private void setDayLocalizedName(String dayName) {
        tvDay.setText(dayName);
    }

    private void setTiming() {

    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    public void setWorkHourItemClickListener(WorkHourItemClickListener workHourItemClickListener) {
        this.workHourItemClickListener = workHourItemClickListener;
    }

    public void setDay(int day) {
        dayId = day;
        final Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK on today's calendar moves to that weekday, and only the weekday name
        // is used afterwards. For example, setDay(Calendar.MONDAY) shows the default locale's full
        // name for Monday through the EEEE pattern.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        setDayLocalizedName(Dates.toCustomFormat(calendar.getTime(), "EEEE", Locale.getDefault()));
    }

    public int getDayId() {
        return dayId;
    }

    /**
     * Ranges are written as from-to and joined with a bare comma, so two timings give text shaped
     * like A-B,C-D. A null or empty list shows the text_off string instead.
     */
    public void setTimings(ArrayList<WorkHourTiming> listWorkHourTimings) {
        if (listWorkHourTimings != null && !listWorkHourTimings.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (WorkHourTiming workHourTiming : listWorkHourTimings) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(workHourTiming.fromSchedule.getTimeFormatted() + "-" + workHourTiming.toSchedule.getTimeFormatted());
            }
            tvTiming.setText(builder.toString());
        } else {
            tvTiming.setText(getContext().getString(R.string.text_off));
        }
    }

    /**
     * Returns whatever the day label currently shows, which may come from the XML attribute or
     * from setDay.
     */
    public String getDayName() {
        return tvDay.getText().toString();
    }
}
