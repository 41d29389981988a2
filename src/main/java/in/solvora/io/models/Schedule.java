/*
 * Holds one schedule day with its attendance and optional login and logout times, hands each date
 * out as a new Date, and orders schedules by day.
 */
package in.solvora.io.models;

import java.util.Comparator;
import java.util.Date;

/**
 * One day of an employee's schedule, read from employees.schedules. All times are epoch
 * milliseconds.
 */
public class Schedule {
    private long date;
    private boolean isAttending;
    /**
     * Boxed, so a missing time stays null.
     */
    private Long loginTime;
    private Long logoutTime;

    /**
     * Used to post attendance: only the date and the flag are set, so both times stay null.
     */
    public Schedule(Date date, boolean attending) {
        this.date = date.getTime();
        this.isAttending = attending;
    }

    public Date getScheduleDate() {
        return new Date(date);
    }

    public boolean getAttendingState() {
        return isAttending;
    }

    /**
     * Null when the schedule has no login time.
     */
    public Date getLoginTimeAsDate() {
        return loginTime != null ? new Date(loginTime) : null;
    }

    /**
     * Null when the schedule has no logout time.
     */
    public Date getLogoutTimeAsDate() {
        return logoutTime != null ? new Date(logoutTime) : null;
    }

    // Orders schedules by date
    public static class ScheduleComparator implements Comparator<Schedule> {
        @Override
        public int compare(Schedule schedule1, Schedule schedule2) {
            // Long.compare cannot overflow the way subtracting the two dates could; equal dates
            // give 0.
            return Long.compare(schedule1.date, schedule2.date);
        }
    }
}
