package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The shows of one day. The day is the "day_of_week" text of the server; getNumOfDay turns it
 * into the slot of the week (Monday 0 to Sunday 6).
 */
public class ScheduleOneDay {

    /**
     * The order fixes the slots: index 0 is Monday and 6 is Sunday. Reordering the array shifts
     * every day.
     */
    private static final String[] DAY_NAMES = { "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday" };

    /**
     * getScheduleItems hands out this list itself, so changes callers make show up here.
     */
    private final List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

    private String day;

    public void addItem(ScheduleItem item) {
        scheduleItems.add(item);
    }

    /**
     * @return the live list of the day's shows
     */
    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String dayOfWeek) {
        this.day = dayOfWeek;
    }

    /**
     * Maps the day to its slot: a day name, full or in its first three letters, in any case
     * ("Monday", "mon"), or a number 1..7 with 1 for Monday. Anything else gives 0.
     */
    public int getNumOfDay() {
        if (day == null) {
            return 0;
        }
        // Locale.US keeps the lowercasing independent of the device language. For example,
        // "FRIDAY" always becomes "friday".
        String value = day.trim().toLowerCase(Locale.US);
        // Names are matched only from three characters, so "1" to "7" go straight to the number
        // parse. "mo" matches no name.
        if (value.length() >= 3) {
            for (int i = 0; i < DAY_NAMES.length; i++) {
                // Only an exact full name or exact first three letters match. "wed" gives 2, but
                // "wedn" matches nothing and ends as 0.
                if (DAY_NAMES[i].equals(value) || DAY_NAMES[i].substring(0, 3).equals(value)) {
                    return i;
                }
            }
        }
        try {
            int number = Integer.parseInt(value);
            if (number >= 1 && number <= DAY_NAMES.length) {
                // Numbers count from 1: "1" gives 0 (Monday) and "7" gives 6 (Sunday). "0" and "8"
                // fall through to 0.
                return number - 1;
            }
        } catch (NumberFormatException e) {
            // not a number: unknown day
        }
        // Unknown text maps to 0, the Monday slot, so here a bad day cannot be told apart from
        // Monday.
        return 0;
    }
}
