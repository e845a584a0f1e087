/*
 * Lets the user pick a station from a list passed in the intent as SelectMultistationParameters
 * and returns the choice as the activity result. StationListAdapter renders the rows and calls one
 * shared click listener, which reads the row's ViewHolder from the clicked view's tag. The back
 * button, the "now" button and the Back key all finish with RESULT_CANCELED and tell the caller
 * what happened only through the result intent's action. The "now" button is hidden when the
 * caller marks this as the first selection.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class SelectStationActivity extends BaseAdActivity {

	@Inject
	private ImageDecoder decoder;
	
	@Inject
	private ImageLoader loader;
	
	@InjectView(R.id.select_station_label)
	private TextView mainLabel;
	
	@InjectView(R.id.select_station_now)
	private Button button_now;
	
	@InjectView(R.id.select_station_back)
	private Button button_back;
	
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	
	
	@InjectView(R.id.select_station_list)
	ListView stationsList;
	
	private LayoutInflater inflater;
	
	
	private ArrayList<MultistationItem> items;
	
	/**
	 * Set from the "is_first" extra, defaulting to false. When true, the "now" button is hidden.
	 */
	private boolean isFirst = false;
	
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_station_layout);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Intent intent = this.getIntent();
		// The extras must exist and hold the parameters under the class's simple name; otherwise
		// the reads below fail before any view is bound.
		Bundle b = intent.getExtras();
		SelectMultistationParameters params = (SelectMultistationParameters) b.getSerializable(SelectMultistationParameters.class.getSimpleName());
		isFirst = intent.getBooleanExtra("is_first", false);
		mainLabel.setText(intent.getStringExtra("name"));
		items = params.getItems();
		
		// The adapter receives the shared click listener and the injected AtlasCache through
		// setProperties rather than its constructor.
		StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item, items);
		adapter.setProperties(handlerWrapper, inflater, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StationListAdapter.ViewHolder h = (StationListAdapter.ViewHolder) arg0.getTag();
				// Clicks on views without a ViewHolder tag leave the activity open and set no
				// result.
				if (h!=null) {
					// The station id is sent as the result code itself. Back and "now" both return
					// RESULT_CANCELED (0) and differ only by the intent action, so 0 should not be
					// used as a station id.
					setResult(h.stationId, new Intent("select"));
					finish();
				}
			}
		}, atlasCache);
		
		stationsList.setScrollingCacheEnabled(false);
		stationsList.setAdapter(adapter);
		
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED, new Intent("back"));
				finish();
			}
		});
		
		button_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED, new Intent("now"));
				finish();
			}
		});

		if (isFirst) {
			button_now.setVisibility(View.GONE);
		} else {
			button_now.setVisibility(View.VISIBLE);
		}
		
		initializeAdBanner();
	}

	
	@Override
	public void onBackPressed () {
		// The result is set before the superclass handles the key, so the caller sees the same
		// "back" action as from the back button.
		setResult(RESULT_CANCELED, new Intent("back"));
		super.onBackPressed();
	}
}
