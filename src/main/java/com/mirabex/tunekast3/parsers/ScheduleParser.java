/*
 * Reads a weekly schedule whose "items" is an array of per-day arrays of show objects. It builds a
 * ScheduleOneDay for each inner array and stores it on the Schedule under a day number. Outer
 * entries that are not arrays, and entries within a day that are not objects, are skipped rather
 * than failing. Unlike the other parsers there is no empty-input check and no load-complete flag,
 * and a JSONException only prints a stack trace.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleParser implements Parser<Schedule> {

    @Override
    public Schedule parse(String input) {
        Schedule schedule = new Schedule();

        try {
            JSONObject root = new JSONObject(input);
            // Array of days containing items which are schedule items
            JSONArray rootArray = root.getJSONArray("items");
            if (rootArray != null) {
                // Every outer entry is visited, including non-array ones, so setScheduleForDay is
                // called exactly rootArray.length() times.
                int countNotEmptyDays = rootArray.length();
                for (int indexOfDays = 0; indexOfDays < countNotEmptyDays; indexOfDays++) {
                    ScheduleOneDay siDay = new ScheduleOneDay();
                    // Array of items for the current day
                    JSONArray oneDayArray = rootArray.optJSONArray(indexOfDays);
                    if (oneDayArray != null) {
                        int countItemsInDay = oneDayArray.length();
                        for (int indexOfItems = 0; indexOfItems < countItemsInDay; indexOfItems++) {
                            // Current schedule item
                            JSONObject itemObject = oneDayArray.optJSONObject(indexOfItems);
                            if (itemObject != null) {
                                ScheduleItem siItem = new ScheduleItem();
                                siItem.setScheduleId(itemObject.optString("station_schedule_id", ""));
                                siItem.setStationId(itemObject.optString("station_id", ""));
                                siItem.setShowName(itemObject.optString("show_name", ""));
                                siItem.setImageFile(itemObject.optString("image_file", ""));
                                siItem.setShowURL(itemObject.optString("show_url", ""));
                                siItem.setStartTime(itemObject.optString("start_time", ""));
                                siItem.setEndTime(itemObject.optString("end_time", ""));
                                siItem.setLastEditedUserId(itemObject.optString("last_edited_user_id", ""));
                                siItem.setDayOfWeek(itemObject.optString("day_of_week", ""));
                                siItem.setActive(itemObject.optString("active", ""));
                                siItem.setTypeOfView("item");
                                siDay.addItem(siItem);
                            }
                        }
                    }
                    // An empty or non-array day keeps curDay at 0 and is still passed to
                    // setScheduleForDay; for example, [[], [show]] makes two calls, the first with
                    // day 0.
                    int curDay = 0;
                    // The day number is taken from the first item's day of week
                    if (siDay.getScheduleItems().size() > 0) {
                        siDay.setDay(siDay.getScheduleItems().get(0).getDayOfWeek());
                        curDay = siDay.getNumOfDay();
                    }
                    schedule.setScheduleForDay(siDay, curDay);
                }
            }

        }
        catch (JSONException e) {
            // The only throwing calls are the constructor and getJSONArray("items"), both before
            // any day is stored, so a failure returns a Schedule with nothing set by this method.
            e.printStackTrace();
        }

        System.gc();
        return schedule;
    }
}
