/*
 * Binds MultistationItem entries to recycled row views. setProperties supplies the inflater, click
 * listener, logo cache and handler; until it is called, rows are inflated with
 * LayoutInflater.from, get no click listener and show no logo. Logos arrive asynchronously, and
 * the holder's stationId, rewritten on every bind, lets a late logo be dropped when its row has
 * been recycled for another station.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.norvazo.cache.atlas.AtlasCache;

import java.util.List;

/**
 * Rows of stations (layout select_station_item): the station's name, its city and genre, and its
 * logo from the AtlasCache. Each row is tagged with its ViewHolder, whose stationId the click
 * listener reads.
 */
public class StationListAdapter extends ArrayAdapter<MultistationItem> {

	/** What a row shows; the row's tag */
	public static class ViewHolder {
		public int stationId;
		public TextView name;
		public TextView description;
		public ImageView logo;
	}

	/**
	 * Any of the three ids that is missing from this layout leaves its holder field null, and
	 * getView then skips that part.
	 */
	private final int rowLayout;
	private HandlerWrapper handlerWrapper;
	private LayoutInflater inflater;
	private View.OnClickListener onClickListener;
	private AtlasCache logos;

	/**
	 * The list is passed to ArrayAdapter, which serves getItem from it.
	 */
	public StationListAdapter(Context context, int rowLayout, List<MultistationItem> stations) {
		super(context, rowLayout, stations);
		this.rowLayout = rowLayout;
	}

	public void setProperties(HandlerWrapper handlerWrapper, LayoutInflater inflater, View.OnClickListener onClickListener,
			AtlasCache logos) {
		this.handlerWrapper = handlerWrapper;
		this.inflater = inflater;
		this.onClickListener = onClickListener;
		this.logos = logos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// Falls back to the context's inflater when setProperties has not been called yet.
			LayoutInflater layoutInflater = inflater != null ? inflater : LayoutInflater.from(getContext());
			convertView = layoutInflater.inflate(rowLayout, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.select_station_item_label);
			holder.description = (TextView) convertView.findViewById(R.id.select_station_item_descr);
			holder.logo = (ImageView) convertView.findViewById(R.id.select_station_item_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MultistationItem station = getItem(position);
		// Set before the logo request, so the callback below compares against the station the row
		// shows now.
		holder.stationId = station.getStationId();
		if (holder.name != null) {
			holder.name.setText(station.getDisplayStationName());
		}
		if (holder.description != null) {
			holder.description.setText(describe(station));
		}
		if (holder.logo != null) {
			// Cleared first, so a recycled row never keeps the previous station's logo while
			// loading, or when the new station has no logo URL.
			holder.logo.setImageDrawable(null);
			if (logos != null && !TextUtils.isEmpty(station.getLogoUrl())) {
				final int stationId = station.getStationId();
				// The cache key includes the station id, for example "station-logo-42". Without a
				// HandlerWrapper, null is passed as the handler.
				logos.loadOrGetDrawable(station.getLogoUrl(), "station-logo-" + stationId, station.getLogoMd5(), null, null,
						true, holder, new AtlasCache.LoadDrawableCallback() {
							@Override
							public void loaded(Drawable drawable, Object context) {
								// the row may show another station by now
								if (drawable != null && holder.stationId == stationId) {
									holder.logo.setImageDrawable(drawable);
								}
							}
						}, handlerWrapper != null ? handlerWrapper.getHandler() : null);
			}
		}
		// Set on every bind, so a null listener also clears one left on a recycled row.
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}

	/**
	 * City "X" and genre "Rock" give "X, Rock". Only one of them gives just that one, and neither
	 * gives "".
	 */
	private static String describe(MultistationItem station) {
		String city = station.getCity() == null ? "" : station.getCity();
		String genre = station.getGenre() == null ? "" : station.getGenre();
		if (city.length() > 0 && genre.length() > 0) {
			return city + ", " + genre;
		}
		return city + genre;
	}
}
