/*
 * A list cell for an RSS item with an image and up to four lines of content text. On click it
 * broadcasts either a video_episode intent with the guid, when the source is youtube and a guid is
 * set, or a web1 intent with the url, title and image data. An empty next-screen title is replaced
 * by a default string resource. clearBlockData hides the content and resets every stored field for
 * reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewRssCell extends VerticalItemView {
	
	private ImageView imageView;
	private EllipsizingTextView contentView;
	private String url;
	private String source;
	private String guid;
	private String imgUrl;
	private String imgMd5;
	private String nextScreenTitle;

	
	/**
	 * Fields start empty, so clicking before the setters run sends "" values.
	 */
	public VerticalViewRssCell(Context context) {
		super(context);
		this.url = "";
		this.source = "";
		guid = "";
		imgUrl = "";
		imgMd5 = "";
		nextScreenTitle = "";
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		url = "";
		this.source = "";
		guid = "";
		imgUrl = "";
		imgMd5 = "";
		nextScreenTitle = "";
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		url = "";
		this.source = "";
		guid = "";
		imgUrl = "";
		imgMd5 = "";
		nextScreenTitle = "";
	}
	
	@Override
	public void initialize() {
		super.initialize();
		imageView = (ImageView) this.findViewById(R.id.vertical_view_rss_image);
		contentView = (EllipsizingTextView) this.findViewById(R.id.vertical_view_rss_content);
		// Limits the content to four lines.
		contentView.setMaxLines(4);
		setClickable(true);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
				
				// The youtube match ignores case. Source "YouTube" with guid "abc" takes the video
				// branch, while source "youtube" with an empty guid falls back to web1.
				if( TextUtils.isEmpty(source) || !"youtube".equalsIgnoreCase(source) || TextUtils.isEmpty(guid) )
				{
					intent.putExtra("action_type", "web1");
					intent.putExtra("action_url", url);
					intent.putExtra("line2", nextScreenTitle);
					intent.putExtra("img_url", imgUrl);
					intent.putExtra("img_md5", imgMd5);
				}
				else
				{
					intent.putExtra("action_type", "video_episode");
					intent.putExtra("line2", nextScreenTitle);
					intent.putExtra("action_url", url);
					intent.putExtra("action_guid", guid);
				}
				
				getContext().sendBroadcast(intent);
			}
		});
	}
	
	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	/**
	 * Null or empty input is replaced by the default title string resource.
	 */
	public void setNextScreenTitle(String nextScreenTitle) {
		if(TextUtils.isEmpty(nextScreenTitle))
			this.nextScreenTitle = this.getContext().getString(R.string.default_title_for_rss_view_cell);
		else this.nextScreenTitle = nextScreenTitle;
	}

	public ImageView getImageView() {
		return imageView;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	/**
	 * Empty text hides the content with GONE. Non-empty text makes it visible again after
	 * clearBlockData has hidden it.
	 */
	public void setContentText(String text) {
		if(TextUtils.isEmpty(text)) {
			contentView.setVisibility(View.GONE);
			contentView.setText("");
		} else {
			contentView.setText(text);
			contentView.setVisibility(View.VISIBLE);
		}
	}
	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	/**
	 * Sets the text size of the content view
	 * @param viewStyle integer indicating the view style
	 */
	public void setContentStyle(int viewStyle){
		// Only style 1 uses the large size; 2, 3 and any other value use the small size. Sizes are
		// applied in pixels, taken straight from the dimension resources.
		switch (viewStyle) {
			case 1:
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
				break;
			case 2:
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
				break;
			case 3:
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
				break;
			default:
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
				break;
		}
	}
	
	@Override
	public void clearBlockData() {
		super.clearBlockData();
		contentView.setText("");
		contentView.setVisibility(View.GONE);
		controller.refreshImageBackground(imageView);
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}
}
