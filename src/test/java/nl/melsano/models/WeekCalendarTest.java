/*
 * Checks WeekCalendar's day keys, date lookup and formatted bounds for a week that spans a year
 * end, and its week number late in December.
 */
package nl.melsano.models;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class WeekCalendarTest {

    @Test
    public void aWeekAcrossNewYearKeepsEachDaysYear() {
        WeekCalendar week = new WeekCalendar(new GregorianCalendar(2025, Calendar.DECEMBER, 31));
        // After moveToWeek(-7), the expected week runs from Monday 29 Dec 2025 to Sunday 4 Jan
        // 2026, so each day key carries its own year rather than the week's.
        week.moveToWeek(-7);

        assertEquals("2025-12-29", week.dayKey(0));
        assertEquals("2026-01-04", week.dayKey(6));
        assertEquals(2, week.indexOfDate("2025-12-31"));
        // indexOfDate compares the full date, so the same day and month a year later is not found
        // and gives -1.
        assertEquals(-1, week.indexOfDate("2026-12-31"));
        assertEquals("29/12/2025", week.formatFromDate());
        assertEquals("04/01/2026", week.formatToDate());
    }

    @Test
    public void theLastWeekOfDecemberKeepsItsOwnNumber() {
        // 24 Dec 2025 must report week 52.
        assertEquals(52, new WeekCalendar(new GregorianCalendar(2025, Calendar.DECEMBER, 24)).weekOfYear);
    }
}
