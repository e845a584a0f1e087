package com.mirabex.tunekast3.models;

/**
 * A week of station shows: one ScheduleOneDay per day slot, Monday (0) to Sunday (6).
 */
public class Schedule {

    public static final int DAYS_IN_WEEK = 7;

    /**
     * Every slot starts null, and a day never set stays null.
     */
    private final ScheduleOneDay[] days = new ScheduleOneDay[DAYS_IN_WEEK];

    /**
     * Stores the day in its slot, replacing what was there. An index outside 0..6 is ignored.
     */
    public void setScheduleForDay(ScheduleOneDay day, int dayIndex) {
        // An index outside 0..6 is dropped silently instead of throwing. A bad day number
        // therefore loses that day's shows with no error.
        if (dayIndex >= 0 && dayIndex < DAYS_IN_WEEK) {
            days[dayIndex] = day;
        }
    }

    /**
     * @return the day in the slot, or null when none was set or the index is outside 0..6
     */
    public ScheduleOneDay getScheduleForDay(int dayIndex) {
        if (dayIndex >= 0 && dayIndex < DAYS_IN_WEEK) {
            return days[dayIndex];
        }
        return null;
    }
}
