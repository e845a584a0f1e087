/*
 * Fetches a station's week schedule and shows it as one list with a header row per day. onCreate
 * wires the header and calls loadSchedule, which downloads and parses on a worker thread and hands
 * the Schedule back through handlerWrapper. buildRows flattens the Schedule into a single list of
 * day-name Strings and ScheduleItems. ScheduleAdapter then draws each row with one of two layouts,
 * picked by the row's type. onDestroy detaches the adapter from the list.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;
import com.mirabex.tunekast3.parsers.ScheduleParser;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * The station's week schedule: downloads the schedule JSON from nxt_scrn_url, parses it with
 * ScheduleParser and lists the days Monday to Sunday, each under a day header, with the start and
 * end time and the name of each show. Extras: nxt_scrn_url, nxt_scrn_title.
 */
public class ScheduleActivity extends BaseAdActivity {

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.schedule_listview)
	private ListView scheduleListView;

	@InjectExtra(value = "nxt_scrn_url", optional = true)
	private String url;

	@InjectExtra(value = "nxt_scrn_title", optional = true)
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_activity);

		titleTextView.setText(title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);
		makeTransparentListOnMotorola(scheduleListView);

		loadSchedule();
	}

	@Override
	protected void onDestroy() {
		if (scheduleListView != null) {
			scheduleListView.setAdapter(null);
		}
		super.onDestroy();
	}

	/**
	 * Downloads and parses on a worker thread, then shows the result on the UI thread. A failed
	 * download shows the connection_error toast.
	 */
	private void loadSchedule() {
		showIndicator(indicatorImageView);
		// Copies the field into a final local so that the worker thread's Runnable can read it.
		final String scheduleUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = null;
				try {
					// A null or empty url skips the download, so json stays null and the user sees
					// the same connection_error toast as after a failed download.
					json = TextUtils.isEmpty(scheduleUrl) ? null : MirabexHttpUtils.downloadString(scheduleUrl);
				} catch (Exception e) {
					LogFactory.get().e(ScheduleActivity.class, "Fail to download the schedule " + scheduleUrl, e);
				}
				// Parsing also runs off the UI thread; a null json skips it, so the UI step sees a
				// null schedule and shows the toast.
				final Schedule schedule = json == null ? null : new ScheduleParser().parse(json);
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						// The indicator is hidden on both outcomes, success or error.
						hideIndicator(indicatorImageView);
						if (schedule == null) {
							Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
						} else {
							scheduleListView.setAdapter(new ScheduleAdapter(buildRows(schedule)));
						}
					}
				});
			}
		}, "Schedule").start();
	}

	/**
	 * One day-name row (a String) before the shows (ScheduleItems) of each day that has any. Day
	 * slot i takes its name from R.array.days_of_week[i], Monday first.
	 */
	private List<Object> buildRows(Schedule schedule) {
		String[] dayNames = getResources().getStringArray(R.array.days_of_week);
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < Schedule.DAYS_IN_WEEK; i++) {
			ScheduleOneDay day = schedule.getScheduleForDay(i);
			// A day that is missing or has no shows gets no header, so the list never shows an
			// empty day.
			if (day == null || day.getScheduleItems().isEmpty()) {
				continue;
			}
			// Falls back to the day's own name when the resource array is shorter than
			// DAYS_IN_WEEK; with a 5-entry array, slots 0 to 4 take names from the array and slots
			// 5 and 6 use getDay().
			rows.add(i < dayNames.length ? dayNames[i] : day.getDay());
			rows.addAll(day.getScheduleItems());
		}
		return rows;
	}

	/**
	 * Each row is either a String header or a ScheduleItem. The type is chosen per row with
	 * instanceof, so the ListView only hands getView a recycled view inflated from the same
	 * layout.
	 */
	private class ScheduleAdapter extends BaseAdapter {

		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ITEM = 1;

		private final List<Object> rows;

		private final LayoutInflater inflater = LayoutInflater.from(ScheduleActivity.this);

		ScheduleAdapter(List<Object> rows) {
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of TYPE_ constants, because the ListView keeps one recycle
			// pool per type.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Any row that is not a ScheduleItem counts as a header, which matches the String cast
			// in getView.
			return rows.get(position) instanceof ScheduleItem ? TYPE_ITEM : TYPE_HEADER;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is non-clickable, so the list is read-only.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof ScheduleItem) {
				// convertView can be reused as it is, because getItemViewType ensures it came from
				// schedule_list_item.
				View view = convertView != null ? convertView : inflater.inflate(R.layout.schedule_list_item, parent, false);
				ScheduleItem item = (ScheduleItem) row;
				((TextView) view.findViewById(R.id.item_text_left)).setText(item.getStartTime() + " - " + item.getEndTime());
				((TextView) view.findViewById(R.id.item_text_right)).setText(item.getShowName());
				return view;
			}
			// The header branch: the row reaches here only when it is not a ScheduleItem, so it is
			// the day-name String.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.schedule_header_item, parent, false);
			((TextView) view.findViewById(R.id.item_day_title)).setText((String) row);
			return view;
		}
	}
}
