package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * Represents Web View cell. Some text for the title, and some image.
 * 
 */
public class VerticalViewWebViewCell extends VerticalItemView {

	/**
	 * Cell title
	 */
	private TextView titleView = null;
	/**
	 * Image widget
	 */
	private ImageView imageView = null;
	/**
	 * Action URL of the cell. It may have many different formats.
	 */
	private String url = "";
	/**
	 * Destination type of the URL.
	 */
	private String destType = "";
	/**
	 * Title of the Web view (will be webview title or dialog title - toolbar)
	 * It may be empty - then use default string
	 */
	private String nextScreenTitle = "";
	/**
	 * First line of the cell. Optional (may be empty)
	 */
	private String line1 = "";

	/**
	 * Image url of the cell.
	 */
	private String imgUrl = "";

	/**
	 * Image width. Optional
	 */
	private String imgWidth = "";
	/**
	 * Image height. Optional
	 */
	private String imgHeight = "";

	/**
	 * MD5 of the image.
	 */
	private String imgMd5 = "";

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Ap context
	 */
	public VerticalViewWebViewCell(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Ap context
	 * @param attrs
	 *            layout attrs
	 */
	public VerticalViewWebViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Ap context
	 * @param attrs
	 *            layout attrs
	 * @param defStyle
	 *            style
	 */
	public VerticalViewWebViewCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see com.mirabex.tunekast3.verticalui.VerticalItemView#initialize()
	 */
	@Override
	public void initialize() {
		super.initialize();

		// initialize() must run before setTitleText, setImageSize or clearBlockData, because these
		// use the views found here and titleView stays null until then.
		titleView = (TextView) findViewById(R.id.vertical_view_webview_title);
		imageView = (ImageView) findViewById(R.id.vertical_view_webview_image);

		setClickable(true);

		// The listener reads the fields when the click happens, so setters called after
		// initialize() still change what gets broadcast.
		setOnClickListener(new View.OnClickListener() {
			/**
			 * OnItemClick handler
			 */
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The receiver gets the cell data only through these extras. nextScreenTitle
				// travels under the key "line2", not under a title key.
				intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
				intent.putExtra("action_type", destType);
				intent.putExtra("action_url",
						url);
				intent.putExtra("line1", line1);
				intent.putExtra("line2",
						nextScreenTitle);
				intent.putExtra("img_url", imgUrl);
				intent.putExtra("img_md5", imgMd5);

				// The cell does not open anything itself. Whatever listens for this action decides
				// what to do with the URL and destination type.
				getContext().sendBroadcast(intent);

			}
		});
	}

	/**
	 * title (may be empty)
	 * 
	 * @param value
	 *            will set this as title and text view will be displayed
	 */
	public void setTitleText(String value) {
		// hide title, if empty
		if (TextUtils.isEmpty(value)) {
			// The text is cleared as well as hidden, so a reused cell never keeps showing an old
			// title once it is made visible again.
			titleView.setVisibility(GONE);
			titleView.setText("");
		} else {
			titleView.setText(value);
			titleView.setVisibility(VISIBLE);
		}

	}

	/**
	 * Returns image view
	 * 
	 * @return image view
	 */
	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Set Url action for the item. It may be empty!
	 * 
	 * @param value
	 *            url
	 */
	public void setUrl(String value) {
		url = value;
	}

	/**
	 * Destination type of the URL.
	 * 
	 * @param value
	 *            destination type
	 */
	public void setDestType(String value) {
		destType = value;
	}

	/**
	 * Sub-title for the Cell
	 * 
	 * @param value
	 *            value
	 */
	public void setLine1(String value) {
		line1 = value;
	}

	/**
	 * Title of the Web view (will be webview title or dialog title - toolbar).
	 * May be empty.
	 * 
	 * @param title
	 *            Title if not empty. Default value otherwise.
	 */
	public void setNextScreenTitle(String title) {
		// Empty or null falls back to the localized default, so nextScreenTitle is never empty
		// after this call. clearBlockData sets it back to "", though.
		if (TextUtils.isEmpty(title)) {
			nextScreenTitle = getContext().getString(
					R.string.default_title_for_web_view_cell);
		} else {
			nextScreenTitle = title;
		}

	}

	/**
	 * Sets image width
	 * 
	 * @param width
	 *            image width
	 */
	public void setImgWidth(String width) {
		imgWidth = width;
	}

	/**
	 * Sets image height
	 * 
	 * @param height
	 *            image height
	 */
	public void setImgHeight(String height) {
		imgHeight = height;
	}

	/**
	 * Sets image md5
	 * 
	 * @param md5
	 *            image md5
	 */
	public void setImgMd5(String md5) {
		imgMd5 = md5;
	}

	/**
	 * Sets image url
	 * 
	 * @param value
	 *            Url that will be used to fetch image. It may be empty!
	 */
	public void setImgUrl(String value) {
		imgUrl = value;
	}

	/**
	 * Sets the size of the image view
	 * 
	 * @param width
	 *            image view width
	 * @param height
	 *            image view height
	 */
	public void setImageSize(int width, int height) {
		if (imageView != null) {
			// The image view's layout params must be RelativeLayout params, or the cast fails.
			// Calling setLayoutParams again makes the new size take effect.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

			params.width = width;
			params.height = height;
			imageView.setLayoutParams(params);
		}
	}

	/**
	 * @see com.mirabex.tunekast3.verticalui.VerticalItemView#clearBlockData()
	 */
	@Override
	public void clearBlockData() {
		super.clearBlockData();

		// Every field goes back to "" rather than null, so a recycled cell that gets clicked
		// before it is filled again broadcasts empty extras.
		titleView.setText("");
		titleView.setVisibility(GONE);
		controller.refreshImageBackground(imageView);
		url = "";
		destType = "";
		line1 = "";
		imgUrl = "";
		imgWidth = "";
		imgHeight = "";
		nextScreenTitle = "";
		imgMd5 = "";
	}
}
