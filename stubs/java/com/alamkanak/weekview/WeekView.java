/*
 * Stands in for the WeekView of the modified android-week-view library the app used (the
 * published 1.2.6 lacks calls the app makes). Written from the app's calls: a View that lays out
 * and draws a few days of events over an hour grid and reports taps.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows 3 days (7 on screens 600dp wide or more) from the first visible day. From the top: a
 * 40dp header with the day labels, a 28dp all-day row (only while a shown day has an all-day
 * event), then the hour grid, 48dp an hour, scrolled up and down and opened on the hour before
 * now; the hour labels take the left 56dp. A sideways drag moves by whole days.
 * <p>
 * Events come from the MonthChangeListener, asked once per month shown (newMonth 1 to 12) until
 * notifyDatasetChanged. A tap on an event goes to the EventClickListener; a tap on an empty part
 * of the grid goes to the EmptyViewClickListener with the time there, rounded down to the half
 * hour.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    public interface MonthChangeListener {
        List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    public interface ScrollListener {
        void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay);
    }

    public interface AllDayViewListener {
        /** Called when the all-day row appears (true) or goes (false). */
        void onAllDayViewChanged(boolean isVisible);
    }

    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final int SLOT_MINUTES = 30;

    private final float density;
    private final float headerHeight;
    private final float timeColumnWidth;
    private final float hourHeight;
    private final float allDayHeight;
    private final float padding;
    private final float iconSize;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private EventClickListener eventClickListener;
    private EmptyViewClickListener emptyViewClickListener;
    private MonthChangeListener monthChangeListener;
    private ScrollListener scrollListener;
    private AllDayViewListener allDayViewListener;
    private DateTimeInterpreter dateTimeInterpreter;

    private int nowLineColor = Color.RED;
    private int todayHeaderTextColor = Color.BLUE;
    private Drawable removeIcon;
    private Drawable recurringIcon;
    private Drawable excludedSlotIcon;
    private Drawable excludedSlotBackground;

    private Calendar firstVisibleDay = WeekViewUtil.today();
    /** Sideways drag in pixels, kept under one day width until the finger lifts. */
    private float dayOffset;
    private float scrollY;
    /** The hour to scroll to once the view has its size, or -1. */
    private int pendingScrollHour = Math.max(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1);
    private Boolean allDayVisible;
    private boolean scrollingSideways;
    private boolean scrollDirectionKnown;

    /** The events of each month asked for, keyed by year * 12 + Calendar month. */
    private final Map<Integer, List<WeekViewEvent>> monthEvents = new HashMap<>();

    private final GestureDetector gestureDetector;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub, attrs reach only View's constructor: the header and hour heights, text
        // size and the number of visible days are fixed values. The WeekView library instead reads
        // its own XML attributes from attrs, such as hourHeight, textSize and noOfVisibleDays.
        density = context.getResources().getDisplayMetrics().density;
        headerHeight = 40 * density;
        timeColumnWidth = 56 * density;
        hourHeight = 48 * density;
        allDayHeight = 28 * density;
        padding = 4 * density;
        iconSize = 16 * density;
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(0xFFE0E0E0);
        linePaint.setStrokeWidth(Math.max(1, density));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scrollDirectionKnown = false;
                scrollingSideways = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrollDirectionKnown) {
                    scrollingSideways = Math.abs(distanceX) > Math.abs(distanceY);
                    scrollDirectionKnown = true;
                }
                if (scrollingSideways) {
                    dayOffset -= distanceX;
                    float width = dayWidth();
                    while (dayOffset <= -width) {
                        dayOffset += width;
                        moveDays(1);
                    }
                    while (dayOffset >= width) {
                        dayOffset -= width;
                        moveDays(-1);
                    }
                } else {
                    scrollY = clampScroll(scrollY + distanceY);
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scrollingSideways) {
                    dayOffset = 0;
                    moveDays(velocityX < 0 ? visibleDays() : -visibleDays());
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    // ---- what the app sets ----

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        emptyViewClickListener = listener;
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        monthChangeListener = listener;
        notifyDatasetChanged();
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnAllDayViewListener(AllDayViewListener listener) {
        allDayViewListener = listener;
        allDayVisible = null;
        invalidate();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        dateTimeInterpreter = interpreter;
        invalidate();
    }

    public void setNowLineColor(int color) {
        nowLineColor = color;
        invalidate();
    }

    public void setTodayHeaderTextColor(int color) {
        todayHeaderTextColor = color;
        invalidate();
    }

    /** Drawn on the picks (events named "Suggested..."): a tap on them takes them away. */
    public void setRemoveIcon(Drawable icon) {
        removeIcon = icon;
    }

    /** Drawn on weekly slots. */
    public void setRecurringIcon(Drawable icon) {
        recurringIcon = icon;
    }

    /** The drawable resource that fills a weekly slot removed on its day. */
    public void setExcludedSlotBackground(int drawableResId) {
        excludedSlotBackground = getContext().getDrawable(drawableResId);
    }

    /** Drawn in the middle of a removed slot: a tap puts it back. */
    public void setExcludedSlotIcon(Drawable icon) {
        excludedSlotIcon = icon;
    }

    /** Forgets the events loaded so far; they are asked for again before the next draw. */
    public void notifyDatasetChanged() {
        monthEvents.clear();
        invalidate();
    }

    public Calendar getFirstVisibleDay() {
        return (Calendar) firstVisibleDay.clone();
    }

    /** Shows today first, scrolled to the hour before now. */
    public void goToToday() {
        dayOffset = 0;
        moveDays(daysBetween(firstVisibleDay, WeekViewUtil.today()));
        pendingScrollHour = Math.max(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1);
        invalidate();
    }

    // ---- geometry ----

    private int visibleDays() {
        return getWidth() / density >= 600 ? 7 : 3;
    }

    private float dayWidth() {
        return Math.max(1, (getWidth() - timeColumnWidth) / visibleDays());
    }

    private float gridTop() {
        return headerHeight + (Boolean.TRUE.equals(allDayVisible) ? allDayHeight : 0);
    }

    private float clampScroll(float y) {
        float max = Math.max(0, 24 * hourHeight - (getHeight() - gridTop()));
        return Math.max(0, Math.min(max, y));
    }

    private static int daysBetween(Calendar from, Calendar to) {
        Calendar day = (Calendar) from.clone();
        int days = 0;
        while (day.before(to) && !WeekViewUtil.isSameDay(day, to)) {
            day.add(Calendar.DATE, 1);
            days++;
        }
        while (day.after(to) && !WeekViewUtil.isSameDay(day, to)) {
            day.add(Calendar.DATE, -1);
            days--;
        }
        return days;
    }

    private void moveDays(int days) {
        if (days == 0) {
            return;
        }
        Calendar old = (Calendar) firstVisibleDay.clone();
        firstVisibleDay.add(Calendar.DATE, days);
        if (scrollListener != null) {
            scrollListener.onFirstVisibleDayChanged(old, getFirstVisibleDay());
        }
    }

    private Calendar day(int index) {
        Calendar day = (Calendar) firstVisibleDay.clone();
        day.add(Calendar.DATE, index);
        return day;
    }

    // ---- events ----

    /**
     * Asks for the months of the shown days that are not loaded: the first visible day's month
     * first, then later ones, then the day before (seen while dragging).
     */
    private void loadEvents() {
        if (monthChangeListener == null) {
            return;
        }
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i <= visibleDays(); i++) {
            days.add(day(i));
        }
        days.add(day(-1));
        for (Calendar day : days) {
            int key = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
            if (!monthEvents.containsKey(key)) {
                List<WeekViewEvent> events = monthChangeListener.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
                monthEvents.put(key, events == null ? new ArrayList<>() : new ArrayList<>(events));
            }
        }
    }

    /** The loaded events that touch the day, all-day ones or timed ones. */
    private List<WeekViewEvent> eventsOn(Calendar dayStart, boolean allDay) {
        Calendar dayEnd = (Calendar) dayStart.clone();
        dayEnd.add(Calendar.DATE, 1);
        List<WeekViewEvent> result = new ArrayList<>();
        for (List<WeekViewEvent> events : monthEvents.values()) {
            for (WeekViewEvent event : events) {
                if (event.getStartTime() == null || event.getEndTime() == null || event.isAllDay() != allDay
                        || result.contains(event)) {
                    continue;
                }
                long start = event.getStartTime().getTimeInMillis();
                long end = Math.max(event.getEndTime().getTimeInMillis(), start + 1);
                if (start < dayEnd.getTimeInMillis() && end > dayStart.getTimeInMillis()) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /** Minutes from the day's midnight, clamped to the day. */
    private static int minuteOfDay(Calendar time, Calendar dayStart) {
        if (time.before(dayStart)) {
            return 0;
        }
        if (!WeekViewUtil.isSameDay(time, dayStart)) {
            return MINUTES_PER_DAY;
        }
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    // ---- layout ----

    /** An event with where it is drawn and the part of that inside its area, which takes taps. */
    private static class Placed {
        final WeekViewEvent event;
        final RectF rect;
        final RectF area;

        Placed(WeekViewEvent event, RectF rect, RectF area) {
            this.event = event;
            this.rect = rect;
            this.area = area;
        }
    }

    /**
     * Loads the months shown, settles the all-day row and the scroll, and places the events of
     * the shown days: the all-day ones side by side in their row, the timed ones in the grid, where
     * events that overlap share the day's width.
     */
    private List<Placed> place() {
        loadEvents();
        int days = visibleDays();
        boolean hasAllDay = false;
        for (int i = -1; i <= days; i++) {
            hasAllDay |= !eventsOn(day(i), true).isEmpty();
        }
        if (allDayVisible == null || allDayVisible != hasAllDay) {
            allDayVisible = hasAllDay;
            if (allDayViewListener != null) {
                allDayViewListener.onAllDayViewChanged(hasAllDay);
            }
        }
        if (pendingScrollHour >= 0 && getHeight() > 0) {
            scrollY = clampScroll(pendingScrollHour * hourHeight);
            pendingScrollHour = -1;
        }
        float top = gridTop();
        float dayWidth = dayWidth();
        RectF allDayArea = new RectF(timeColumnWidth, headerHeight, getWidth(), top);
        RectF gridArea = new RectF(timeColumnWidth, top, getWidth(), getHeight());
        List<Placed> placed = new ArrayList<>();
        for (int i = -1; i <= days; i++) {
            Calendar day = day(i);
            float left = timeColumnWidth + i * dayWidth + dayOffset;
            List<WeekViewEvent> allDay = eventsOn(day, true);
            float width = dayWidth / Math.max(1, allDay.size());
            for (int j = 0; j < allDay.size(); j++) {
                placed.add(new Placed(allDay.get(j), new RectF(left + j * width + 1, headerHeight + 1,
                        left + (j + 1) * width - 1, top - 1), allDayArea));
            }

            List<WeekViewEvent> timed = eventsOn(day, false);
            timed.sort((a, b) -> {
                int byStart = a.getStartTime().compareTo(b.getStartTime());
                return byStart != 0 ? byStart : b.getEndTime().compareTo(a.getEndTime());
            });
            List<WeekViewEvent> cluster = new ArrayList<>();
            int clusterEnd = -1;
            for (WeekViewEvent event : timed) {
                int start = minuteOfDay(event.getStartTime(), day);
                if (start >= clusterEnd && !cluster.isEmpty()) {
                    placeCluster(placed, cluster, day, left, dayWidth, top, gridArea);
                    cluster.clear();
                }
                cluster.add(event);
                clusterEnd = Math.max(clusterEnd, Math.max(start + 15, minuteOfDay(event.getEndTime(), day)));
            }
            placeCluster(placed, cluster, day, left, dayWidth, top, gridArea);
        }
        return placed;
    }

    /** Overlapping events: each takes the first column whose last event has ended. */
    private void placeCluster(List<Placed> placed, List<WeekViewEvent> cluster, Calendar day, float left, float dayWidth,
                              float top, RectF area) {
        List<Integer> columnEnds = new ArrayList<>();
        int[] columns = new int[cluster.size()];
        for (int i = 0; i < cluster.size(); i++) {
            int start = minuteOfDay(cluster.get(i).getStartTime(), day);
            int end = Math.max(start + 15, minuteOfDay(cluster.get(i).getEndTime(), day));
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > start) {
                column++;
            }
            if (column == columnEnds.size()) {
                columnEnds.add(end);
            } else {
                columnEnds.set(column, end);
            }
            columns[i] = column;
        }
        float width = dayWidth / Math.max(1, columnEnds.size());
        for (int i = 0; i < cluster.size(); i++) {
            int start = minuteOfDay(cluster.get(i).getStartTime(), day);
            int end = Math.max(start + 15, minuteOfDay(cluster.get(i).getEndTime(), day));
            placed.add(new Placed(cluster.get(i), new RectF(left + columns[i] * width + 1, top - scrollY + start * hourHeight / 60 + 1,
                    left + (columns[i] + 1) * width - 1, top - scrollY + end * hourHeight / 60 - 1), area));
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Placed> placed = place();
        int days = visibleDays();
        float dayWidth = dayWidth();
        float top = gridTop();

        canvas.drawColor(Color.WHITE);
        Calendar today = WeekViewUtil.today();

        // the grid and the now line, under the events
        canvas.save();
        canvas.clipRect(timeColumnWidth, top, getWidth(), getHeight());
        for (int hour = 1; hour < 24; hour++) {
            float y = top - scrollY + hour * hourHeight;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
        }
        for (int i = -1; i <= days; i++) {
            float left = timeColumnWidth + i * dayWidth + dayOffset;
            canvas.drawLine(left, top, left, getHeight(), linePaint);
            if (WeekViewUtil.isSameDay(day(i), today)) {
                Calendar now = Calendar.getInstance();
                float y = top - scrollY + (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * hourHeight / 60;
                fillPaint.setColor(nowLineColor);
                canvas.drawRect(left, y - density, left + dayWidth, y + density, fillPaint);
            }
        }
        canvas.restore();

        for (Placed p : placed) {
            canvas.save();
            canvas.clipRect(p.area);
            drawEvent(canvas, p.event, p.rect);
            canvas.restore();
        }
        if (Boolean.TRUE.equals(allDayVisible)) {
            canvas.drawLine(0, top, getWidth(), top, linePaint);
        }

        // the hour labels
        canvas.save();
        canvas.clipRect(0, top, timeColumnWidth, getHeight());
        textPaint.setColor(Color.GRAY);
        for (int hour = 1; hour < 24; hour++) {
            float y = top - scrollY + hour * hourHeight;
            canvas.drawText(timeLabel(hour), padding, y + textPaint.getTextSize() / 2, textPaint);
        }
        canvas.restore();

        // the header
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), headerHeight, fillPaint);
        canvas.save();
        canvas.clipRect(timeColumnWidth, 0, getWidth(), headerHeight);
        for (int i = -1; i <= days; i++) {
            Calendar day = day(i);
            float left = timeColumnWidth + i * dayWidth + dayOffset;
            textPaint.setColor(WeekViewUtil.isSameDay(day, today) ? todayHeaderTextColor : Color.DKGRAY);
            String label = TextUtils.ellipsize(dateLabel(day), textPaint, dayWidth - 2 * padding, TextUtils.TruncateAt.END).toString();
            canvas.drawText(label, left + (dayWidth - textPaint.measureText(label)) / 2,
                    (headerHeight + textPaint.getTextSize()) / 2, textPaint);
        }
        canvas.restore();
        canvas.drawLine(0, headerHeight, getWidth(), headerHeight, linePaint);
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        int color = event.getColor() == 0 ? 0xFF9FC6E7 : event.getColor();
        if (event.getEventType() == WeekViewEventType.REMOVED_SLOT && excludedSlotBackground != null) {
            excludedSlotBackground.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            excludedSlotBackground.draw(canvas);
        } else {
            fillPaint.setColor(event.isOwnerEvents() ? (color & 0x00FFFFFF) | 0xB0000000 : color);
            canvas.drawRect(rect, fillPaint);
            if (Color.luminance(color) > 0.9f) {
                // white placeholders still show where to tap
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rect, linePaint);
                linePaint.setStyle(Paint.Style.FILL);
            }
        }

        float textLeft = rect.left + padding;
        if (event.getEventType() == WeekViewEventType.RECURRING && recurringIcon != null) {
            drawIcon(canvas, recurringIcon, textLeft, rect.top + padding);
            textLeft += iconSize + padding;
        }
        float textRight = rect.right - padding;
        if (event.getName() != null && event.getName().contains("Suggested") && removeIcon != null) {
            drawIcon(canvas, removeIcon, textRight - iconSize, rect.top + padding);
            textRight -= iconSize + padding;
        }
        if (event.getEventType() == WeekViewEventType.REMOVED_SLOT && excludedSlotIcon != null) {
            drawIcon(canvas, excludedSlotIcon, rect.centerX() - iconSize / 2, rect.centerY() - iconSize / 2);
        }

        textPaint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        float lineHeight = textPaint.getTextSize() + padding / 2;
        float y = rect.top + padding + textPaint.getTextSize();
        for (String line : new String[] {event.getName(), event.getLocation()}) {
            if (line == null || line.isEmpty() || y > rect.bottom || textRight <= textLeft) {
                continue;
            }
            canvas.drawText(TextUtils.ellipsize(line, textPaint, textRight - textLeft, TextUtils.TruncateAt.END).toString(),
                    textLeft, y, textPaint);
            y += lineHeight;
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon, float left, float top) {
        icon.setBounds((int) left, (int) top, (int) (left + iconSize), (int) (top + iconSize));
        icon.draw(canvas);
    }

    private String dateLabel(Calendar day) {
        if (dateTimeInterpreter != null) {
            return dateTimeInterpreter.interpretDate(day);
        }
        return new SimpleDateFormat("EEE M/d", Locale.getDefault()).format(day.getTime());
    }

    private String timeLabel(int hour) {
        if (dateTimeInterpreter != null) {
            return dateTimeInterpreter.interpretTime(hour);
        }
        return String.format(Locale.US, "%02d:00", hour);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // lands on whole days
            if (dayOffset != 0) {
                if (dayOffset < -dayWidth() / 2) {
                    moveDays(1);
                } else if (dayOffset > dayWidth() / 2) {
                    moveDays(-1);
                }
                dayOffset = 0;
                invalidate();
            }
        }
        return handled || super.onTouchEvent(event);
    }

    /** The topmost event under the tap gets it; otherwise an empty part of the grid. */
    private void onTap(float x, float y) {
        List<Placed> placed = place();
        for (int i = placed.size() - 1; i >= 0; i--) {
            RectF hit = new RectF(placed.get(i).rect);
            if (hit.intersect(placed.get(i).area) && hit.contains(x, y)) {
                if (eventClickListener != null) {
                    eventClickListener.onEventClick(placed.get(i).event, placed.get(i).rect);
                }
                return;
            }
        }
        float top = gridTop();
        if (x < timeColumnWidth || y < top || emptyViewClickListener == null) {
            return;
        }
        Calendar time = day((int) Math.floor((x - timeColumnWidth - dayOffset) / dayWidth()));
        int minutes = (int) ((y - top + scrollY) * 60 / hourHeight);
        minutes = Math.min(MINUTES_PER_DAY - SLOT_MINUTES, minutes / SLOT_MINUTES * SLOT_MINUTES);
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        emptyViewClickListener.onEmptyViewClicked(time);
    }
}
