package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterPage;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Block of RSS headlines, one line each, with an image (VerticalViewRssCell) or as text only
 * (VerticalViewTextRssCell). Its lines exist from the start: the first shows loading until the
 * feeds arrive, then as many lines show as there are headlines, up to the headline count. A feed
 * that fails hides the block.
 */
public class RssBlock extends BlockItem {

	/** Lines made when neither the page nor the station names a headline count. */
	public static final int DEFAULT_HEADLINES = 10;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	private final ArrayList<BlockLine> contentLines = new ArrayList<BlockLine>();
	private BlockLine moreLine;
	private RssChannel channel;
	/**
	 * Becomes true only in showHeadlines; hideBlock leaves it false, so a failed block stays
	 * incomplete.
	 */
	private boolean isComplete = false;

	@Override
	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public int getType() {
		return isTextOnly() ? BlockTypes.TYPE_TEXT_RSS : BlockTypes.TYPE_RSS;
	}

	private boolean isTextOnly() {
		return PageMasterPage.TYPE_TEXT_RSS.equals(page.getBlockType());
	}

	/**
	 * A text row is a quarter of the width high, a row with an image a third (the image is
	 * square).
	 */
	@Override
	protected int getRowHeight(UiCalculations uiCalculations) {
		int divider = isTextOnly() ? 4 : 3;
		// Example: with a nearly-width of 720 and padding 20, a text row is 720/4+20 = 200 px and
		// an image row 720/3+20 = 260 px.
		return getNearlyWidth(uiCalculations) / divider + uiCalculations.getVerticalUiViewPaddingHeight();
	}

	/**
	 * The page's headline count of lines, or DEFAULT_HEADLINES; only the first shows until the
	 * feeds arrive. The "more" line shows with the headlines.
	 */
	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		// A count of 0 or less on the page falls back to DEFAULT_HEADLINES (10).
		int count = page.getRssHeadlines() > 0 ? page.getRssHeadlines() : DEFAULT_HEADLINES;
		int height = getRowHeight(uiCalculations);
		// Cleared on every rebuild so showHeadlines and hideBlock act only on the latest lines.
		contentLines.clear();
		for (int i = 0; i < count; i++) {
			BlockLine line = new BlockLine(this, getType(), 1, i, height);
			// Only the first line is visible; it carries the loading view until the feeds arrive.
			line.setVisible(i == 0);
			contentLines.add(line);
		}
		lines.addAll(contentLines);
		moreLine = createMoreLine(uiCalculations);
		// The block may have no "more" line; every use checks for null.
		if (moreLine != null) {
			moreLine.setVisible(false);
			lines.add(moreLine);
		}
		return lines;
	}

	@Override
	protected VerticalItemView createContentView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		return viewFactory.inflateCell(context, isTextOnly() ? R.layout.vertical_view_text_rss_cell : R.layout.vertical_view_rss_cell);
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		// The line's position in the block indexes the channel's items. A missing item shows the
		// loading view instead.
		RssItem item = channel != null ? channel.getItem(blockPosition.getPositionInBlock()) : null;
		if (item == null) {
			setupLoadingView(blockPosition, view);
			return;
		}
		if (isTextOnly()) {
			VerticalViewTextRssCell cell = (VerticalViewTextRssCell) view;
			cell.setTextAlign(page.getTextAlign());
			cell.setContentStyle(page.getViewStyle());
			cell.setUrl(item.getLink());
			cell.setSource(item.getSource());
			cell.setGuid(item.getGuid());
			cell.setNextScreenTitle(page.getTitle());
			cell.setContentText(item.getTitle());
			cell.setIsLoading(false);
		} else {
			VerticalViewRssCell cell = (VerticalViewRssCell) view;
			cell.setContentStyle(page.getViewStyle());
			cell.setUrl(item.getLink());
			cell.setSource(item.getSource());
			cell.setGuid(item.getGuid());
			cell.setNextScreenTitle(page.getTitle());
			cell.setContentText(item.getTitle());
			RssItem.ImageInfo image = getFirstImage(item);
			if (image != null) {
				cell.setImgUrl(image.url);
				cell.setImgMd5(image.md5);
				// The image is requested square, at the row's content height.
				int size = view.getViewHeight();
				uiController.loadImage(null, image.url, image.md5, cell.getImageView(),
						uiController.getAtlasForViewStyle(page.getViewStyle()), size, size, false);
			} else {
				uiController.setImageToNoImage(cell.getImageView());
			}
		}
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		if (isTextOnly()) {
			VerticalViewTextRssCell cell = (VerticalViewTextRssCell) view;
			cell.setTextAlign(page.getTextAlign());
			cell.setContentStyle(page.getViewStyle());
			cell.setIsLoading(true);
		} else {
			VerticalViewRssCell cell = (VerticalViewRssCell) view;
			cell.setContentStyle(page.getViewStyle());
			// Clears the title a recycled cell may still show.
			cell.setContentText("");
			uiController.refreshImageBackground(cell.getImageView());
		}
	}

	/**
	 * Asks for the page's feeds (one URL per line). The request is posted, so it goes out once the
	 * list is set up and the station's headline count is known.
	 */
	@Override
	public void updateContent(final HandlerWrapper handler) {
		final String[] urls = getFeedUrls();
		// Without a URL no request is sent and the block is hidden at once.
		if (urls.length == 0) {
			LogFactory.get().w(RssBlock.class, "RSS block without feed URL");
			hideBlock();
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// contentLines.size() is read when the post runs, after createBlockPositions has
				// filled the list.
				mirabexHttpUtils.getRssFromChannels(urls, handler, new DataCallback<RssChannel>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						LogFactory.get().w(RssBlock.class, "RSS timeout");
						hideBlock();
					}

					@Override
					public void onReady(RssChannel data) {
						showHeadlines(data);
					}

					@Override
					public void onError(Exception exception) {
						LogFactory.get().w(RssBlock.class, "RSS failed: " + exception);
						hideBlock();
					}
				}, contentLines.size());
			}
		});
	}

	private String[] getFeedUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		if (!TextUtils.isEmpty(page.getRssUrl())) {
			// Splits on "\n" and trims, so blank lines and surrounding spaces drop out: "a\n\n b
			// \n" gives [a, b].
			for (String url : page.getRssUrl().split("\n")) {
				if (!TextUtils.isEmpty(url.trim())) {
					urls.add(url.trim());
				}
			}
		}
		return urls.toArray(new String[urls.size()]);
	}

	/**
	 * Shows one line per headline, up to the page's count or else the station's; none hides the
	 * block.
	 */
	private void showHeadlines(RssChannel data) {
		int max = contentLines.size();
		// The station's count applies only when the page names none, and it can only lower the
		// number. Example: 10 lines, station count 3 and 8 items show 3.
		if (page.getRssHeadlines() <= 0 && uiController.getRssHeadlines() > 0) {
			max = Math.min(max, uiController.getRssHeadlines());
		}
		// A null channel or one with no items hides the block.
		int shown = data != null ? Math.min(data.getItems().size(), max) : 0;
		if (shown == 0) {
			hideBlock();
			return;
		}
		// The channel is kept only when at least one headline shows.
		channel = data;
		for (int i = 0; i < contentLines.size(); i++) {
			// Lines past the shown count stay hidden.
			contentLines.get(i).setVisible(i < shown);
		}
		if (moreLine != null) {
			moreLine.setVisible(true);
		}
		isComplete = true;
		refreshList();
	}

	private void hideBlock() {
		// channel and isComplete keep their values; only visibility changes.
		for (BlockLine line : contentLines) {
			line.setVisible(false);
		}
		if (moreLine != null) {
			moreLine.setVisible(false);
		}
		refreshList();
	}

	private static RssItem.ImageInfo getFirstImage(RssItem item) {
		if (item.getImages() != null) {
			for (Object image : item.getImages()) {
				// Takes the first ImageInfo with a non-empty URL; entries of other types are
				// skipped.
				if (image instanceof RssItem.ImageInfo && !TextUtils.isEmpty(((RssItem.ImageInfo) image).url)) {
					return (RssItem.ImageInfo) image;
				}
			}
		}
		return null;
	}
}
