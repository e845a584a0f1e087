/*
 * A list cell showing a title and an image that stores destination data from its setters. On click
 * it broadcasts that data as intent extras. Content type 3 adds a podcast episode id and show name
 * taken from the additional-text array. Content type 7 in multistation mode switches station
 * directly instead of broadcasting. clearBlockData resets every stored field so a recycled cell
 * carries nothing over from its previous row.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.norvazo.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {
	private TextView titleView;
	private ImageView imageView;
	private int contentType;
	private String url;
	private String destType;
	private String viewText;
	/**
	 * Keyed by CommonCellItem ids. It is null until copyAdditonalText runs and is set back to null
	 * by clearBlockData.
	 */
	private SparseArray<String> additonalText;
	private String nextScreenTitle;
	private String imgUrl;
	private String imgMd5;

	/**
	 * Fields start empty, so a field whose setter was never called goes into the intent as "".
	 */
	public VerticalViewPlaylistCell(Context context) {
		super(context);
		url = "";
		destType = "";
		viewText = "";
		additonalText = null;
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		url = "";
		destType = "";
		viewText = "";
		additonalText = null;
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		url = "";
		destType = "";
		viewText = "";
		additonalText = null;
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}
	
	/**
	 * Child references are looked up once here. setTitleText, getImageView and clearBlockData rely
	 * on them.
	 */
	@Override
	public void initialize() {
		super.initialize();
		titleView = (TextView) this.findViewById(R.id.vertical_view_playlist_title);
		imageView = (ImageView) this.findViewById(R.id.vertical_view_playlist_image);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are read at click time, so the extras reflect the most recent setter
				// calls.
				Intent intnt = new Intent();
				
				intnt.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked"); 
				intnt.putExtra("action_type", destType);
				intnt.putExtra("action_url", url);
				intnt.putExtra("img_url", imgUrl);
				intnt.putExtra("img_md5", imgMd5);
				// podcast episode
				if(contentType == 3)
				{
					// Missing entries, or a missing array, become "" through getAdditonalNotNull.
					intnt.putExtra("item_id", getAdditonalNotNull(CommonCellItem.PODCAST_EPISODE_ID));
					intnt.putExtra("line1", viewText);
					intnt.putExtra("LINE_ADDITONAL_NAME", getAdditonalNotNull(CommonCellItem.PODCAST_SHOW));
				}
				// switch to another station
				else if(contentType == 7)
				{
					if( controller.getChangeMultistationHelper().isMultistation() )
					{
						// Setting the intent to null suppresses the broadcast at the end, whether
						// or not the station change succeeds.
						intnt = null;
						try
						{
							// The url holds the station index here. "2" gives index 2, while a
							// non-numeric url throws, is caught, and only logs.
							int nextStationIdIndex = Integer.parseInt(url);
							controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(), nextStationIdIndex);
						}
						catch(Exception e)
						{
							LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
						}
					}
					else
					{
						intnt.putExtra("line1", viewText);
						intnt.putExtra("line2", nextScreenTitle);
					}
				}
				else
				{
					intnt.putExtra("line1", viewText);
					intnt.putExtra("line2", nextScreenTitle);
				}
				
				if(intnt != null)
					getContext().sendBroadcast(intnt);
			}
		});
	}

	/**
	 * Null or empty titles hide the view with GONE, so it takes up no space.
	 */
	public void setTitleText(String title) {
		if(TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
			titleView.setText("");
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setDestType(String destType) {
		this.destType = destType;
	}
	
	public void setViewText(String viewText) {
		this.viewText = viewText;
	}
	
	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	/**
	 * Returns "" when no array is held or the id has no entry.
	 */
	private String getAdditonalNotNull(int id)
	{
		String res = "";
		
		if(additonalText != null)
		{
			res = additonalText.get(id);
			
			if(res == null)
				res = "";
		}
		
		return res;
	}
	
	/**
	 * Copies the entries instead of keeping the caller's array, and reuses the existing array
	 * after clearing it. A null argument leaves an empty, non-null array. keyAt returns keys in
	 * ascending order, which suits append.
	 */
	public void copyAdditonalText(SparseArray<String> additional)
	{
		if(additonalText != null)
			additonalText.clear();
		else
			additonalText = new SparseArray<String>(additional != null ? additional.size() : 0);
		
		if(additional != null)
			for(int i = 0; i < additional.size(); i++)
				additonalText.append(additional.keyAt(i),additional.valueAt(i));
	}
	

	
	@Override
	public void clearBlockData() {
		super.clearBlockData();
		titleView.setText("");
		controller.refreshImageBackground(imageView);
		url = "";
		destType = "";
		viewText = "";
		nextScreenTitle = "";
		imgUrl="";
		
		if(additonalText != null)
		{
			additonalText.clear();
			additonalText = null;
		}
		imgMd5 = "";
	}
}
