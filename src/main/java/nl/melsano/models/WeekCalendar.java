/*
 * Tracks one seven-day span on a shared Calendar, giving a dd/MM label and a year for each day,
 * the week number and lists of job rows. moveToWeek mutates the calendar and rebuilds every label.
 * The other methods only read the days and years arrays, so they reflect the last move.
 */
package nl.melsano.models;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class WeekCalendar implements Serializable {

    /**
     * This calendar is mutated in place: after each move it sits seven days past the first shown
     * day.
     */
    private Calendar calendar;
    private DateFormat format = new SimpleDateFormat("dd/MM");

    /**
     * Runs parallel to days: years[i] is the year of days[i], because a dd/MM label alone cannot
     * tell weeks that cross a year boundary apart.
     */
    private String[] years = new String[7];
    public String dateFrom;
    public String dateTo;
    public int weekOfYear;
    public String[] days;
    public List<DayHours> jobs;
    public List<DayHours> updatedJobs;

    public WeekCalendar(Calendar calendar){
        this.days = new String[7];
        this.calendar = calendar;
        moveToWeek(0);
        this.jobs = new ArrayList<DayHours>();
        this.updatedJobs = new ArrayList<DayHours>();
    }

    /**
     * The offset is in days, not weeks. The calendar moves to Monday of its current week, adds the
     * offset and fills seven dd/MM labels, each with its own year; weekOfYear is read from the
     * first of them. It ends on the following Monday.
     */
    public final void moveToWeek(int offset){
        // Edits collected for the previous week are dropped on every move.
        updatedJobs = new ArrayList<DayHours>();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK , Calendar.MONDAY);
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        // Because the calendar already stands a week past the last shown Monday, moveToWeek(0)
        // advances one week, moveToWeek(-7) shows the same week again and moveToWeek(-14) shows
        // the week before it.
        weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        days = new String[7];
        for (int i = 0; i < 7 ; i++) {
            days[i] = format.format(calendar.getTime());
            years[i] = String.valueOf(calendar.get(Calendar.YEAR));
            calendar.add(Calendar.DATE, 1);
        }
        dateFrom= days[0];
        dateTo=days[6];
    }

    /**
     * Uses the first day's own year, so a week from late December to early January gets different
     * years in the from and to dates.
     */
    public final String formatFromDate(){
        return dateFrom+"/"+years[0];
    }

    public final String formatToDate(){
        return dateTo+"/"+years[6];
    }

    public final void addUpdatedJob(DayHours job){
        this.updatedJobs.add(job);
    }

    /**
     * Turns each label into a yyyy-MM-dd key, so a label of 07/01 gives yyyy-01-07, and compares
     * it with the input ignoring case. It returns -1 when none of the seven days match.
     */
    public final int indexOfDate(String dateInput){
        for (int i = 0; i < 7 ; i++) {
            String[] dayMonth = this.days[i].split("/");
            String date = this.years[i]+"-"+dayMonth[1]+"-"+dayMonth[0];
            if (date.equalsIgnoreCase(dateInput)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the same yyyy-MM-dd key as indexOfDate; an index outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String dayKey(int index){
        String[] dayMonth = this.days[index].split("/");
        return  this.years[index]+"-"+dayMonth[1]+"-"+dayMonth[0];
    }
}
