/*
 * A text-only RSS list cell: up to three lines of content plus a loading image, starting
 * left-aligned in the loading state. Its click handling routes youtube items with a guid to a
 * video_episode broadcast and all others to web1, without the image extras the image cell sends.
 * Content visibility is set by whichever of setIsLoading and setContentText runs last.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewTextRssCell extends VerticalItemView {
	
	private ImageView loadingImage;
	private EllipsizingTextView contentView;
	private String url;
	private String nextScreenTitle;
	private String source;
	private String guid;
	
	/**
	 * Fields start empty, so clicking before the setters run sends "" values.
	 */
	public VerticalViewTextRssCell(Context context) {
		super(context);
		this.url = "";
		nextScreenTitle = "";
		source = "";
		guid = "";
	}

	public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.url = "";
		nextScreenTitle = "";
		source = "";
		guid = "";
	}

	public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.url = "";
		nextScreenTitle = "";
		source = "";
		guid = "";
	}
	
	@Override
	public void initialize() {
		super.initialize();
		loadingImage = (ImageView) this.findViewById(R.id.vertical_view_rss_loading);
		contentView = (EllipsizingTextView) this.findViewById(R.id.vertical_view_rss_content);
		contentView.setMaxLines(3);
		// Initial state: left alignment, loading image visible, content invisible.
		setTextAlign(0);
		setIsLoading(true);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
				// Both branches below put action_type again, replacing this value.
				intent.putExtra("action_type", "web1");
				
				// The youtube match ignores case, and the guid must be non-empty; any other case
				// falls back to web1.
				if( TextUtils.isEmpty(source) || !"youtube".equalsIgnoreCase(source) || TextUtils.isEmpty(guid) )
				{
					intent.putExtra("action_type", "web1");
					intent.putExtra("action_url", url);
					intent.putExtra("line2", nextScreenTitle);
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

	/**
	 * Non-empty text makes the content visible even while the loading image is still shown.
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
	
	/**
	 * While loading, the content is INVISIBLE, so its space stays reserved. Once loaded, the
	 * loading image becomes GONE.
	 */
	public void setIsLoading(boolean isLoading) {
		if(isLoading) {
			loadingImage.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.INVISIBLE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			loadingImage.setVisibility(View.GONE);
		}
	}

	public TextView getContentView() {
		return contentView;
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
	 * Changes only the text, unlike setContentText, which also switches visibility.
	 */
	public void setText(String text) {
		contentView.setText(text);
	}
	
	public ImageView getLoadingImage() {
		return loadingImage;
	}
	
	public void setTextAlign(int pageMasterTextAlign){
		// Value 2 centers the text and 3 uses the right-hand combination; 1 and any unknown value
		// use the left-hand combination.
		switch (pageMasterTextAlign) {
		case 1:
			contentView.setGravity(Gravity.LEFT | Gravity.CENTER);
			break;
		case 2:
			contentView.setGravity(Gravity.CENTER);
			break;
		case 3:
			contentView.setGravity(Gravity.RIGHT | Gravity.CENTER);
			break;
		default:
			contentView.setGravity(Gravity.LEFT | Gravity.CENTER);
			break;
		}
	}
	/**
	 * Sets the text size of the content view
	 * @param viewStyle integer indicating the view style
	 */
	public void setContentStyle(int viewStyle){
		// Only style 1 uses the large size; 2, 3 and any other value use the small size, applied
		// in pixels.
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
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		controller.refreshImageBackground(loadingImage);
		contentView.setVisibility(View.INVISIBLE);
	}
}
