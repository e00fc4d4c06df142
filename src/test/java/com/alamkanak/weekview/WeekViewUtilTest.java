package com.alamkanak.weekview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The slots the week views make: a pick lasts the meeting's length, shown by its times, and one
 * that would end at midnight ends a minute before, keeping its day.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekViewUtilTest {

    @Test
    public void suggestedSlotLastsTheMeetingAndStaysOnItsDay() {
        Calendar morning = new GregorianCalendar(2026, Calendar.MARCH, 5, 9, 30, 17);
        WeekViewEvent pick = WeekViewUtil.createSuggestedEvent(morning, 7, 0xFF0000FF, 45);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 9, 30).getTimeInMillis(), pick.getStartTime().getTimeInMillis());
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 10, 15).getTimeInMillis(), pick.getEndTime().getTimeInMillis());
        assertEquals("Suggested 9:30 AM - 10:15 AM", pick.getName());
        assertEquals(7, pick.getId());

        WeekViewEvent late = WeekViewUtil.createSuggestedEvent(new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 0), 8, 0xFF0000FF, 60);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59).getTimeInMillis(), late.getEndTime().getTimeInMillis());
        assertEquals("Suggested 11:00 PM - 12:00 AM", late.getName());
    }

    /** The weekly editor's slots keep an end at midnight on the next day. */
    @Test
    public void weeklySlotEndsExactlyAfterItsLength() {
        WeekViewEvent slot = WeekViewUtil.createEvent(new GregorianCalendar(2026, Calendar.MARCH, 6, 22, 30), 0, 0, 90);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 7, 0, 0).getTimeInMillis(), slot.getEndTime().getTimeInMillis());
        assertEquals("Suggested 10:30 PM - 12:00 AM", slot.getName());
    }
}
