package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.PageMasterPage;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;
import java.util.List;

/**
 * Block of the page's own cells, cellsPerRow to a line: playlist cells (VerticalViewPlaylistCell,
 * square) or web cells (VerticalViewWebViewCell, as high as the row's first image is for its
 * width). The cells come with the page, so there is nothing to load.
 */
public class CellsBlock extends BlockItem {

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public int getType() {
		return isWeb() ? BlockTypes.TYPE_WEB : BlockTypes.TYPE_PLAYLIST;
	}

	private boolean isWeb() {
		return PageMasterPage.TYPE_WEBVIEW.equals(page.getBlockType());
	}

	private int getCellsPerRow() {
		// A cellsPerRow of 0 or less counts as 1, so getCellWidth never divides by zero.
		return Math.max(page.getCellsPerRow(), 1);
	}

	private int getCellWidth(UiCalculations uiCalculations) {
		// Integer division leaves the remainder unused, e.g. 680 / 3 = 226 with 2 pixels left
		// over.
		return getNearlyWidth(uiCalculations) / getCellsPerRow();
	}

	/**
	 * One line per row of cells; the last row may hold fewer. A "more" line ends the block when
	 * the page has one.
	 */
	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		// With no cells, the block has only its "more" line, or no lines at all.
		List<PageMasterPage.Cell> cells = page.getCells();
		int perRow = getCellsPerRow();
		int cellWidth = getCellWidth(uiCalculations);
		// E.g. 7 cells at 3 per row give lines starting at 0, 3 and 6, holding 3, 3 and 1 cells.
		for (int first = 0; first < cells.size(); first += perRow) {
			int elements = Math.min(perRow, cells.size() - first);
			// A web row takes its height from its first cell's image; the other cells in the row
			// share it.
			int height = isWeb() ? getWebCellHeight(cells.get(first), cellWidth) : cellWidth;
			lines.add(new BlockLine(this, getType(), elements, first, height + uiCalculations.getVerticalUiViewPaddingHeight()));
		}
		BlockLine moreLine = createMoreLine(uiCalculations);
		if (moreLine != null) {
			lines.add(moreLine);
		}
		return lines;
	}

	/**
	 * Keeps the image's proportions when the cell gives them, else square.
	 */
	private static int getWebCellHeight(PageMasterPage.Cell cell, int cellWidth) {
		try {
			int width = Integer.parseInt(cell.getImgWidth());
			int height = Integer.parseInt(cell.getImgHeight());
			if (width > 0 && height > 0) {
				// E.g. a 226-pixel cell with a 400x300 image is 226 * 300 / 400 = 169 high.
				return cellWidth * height / width;
			}
		} catch (NumberFormatException e) {
			// no usable size: square
		}
		return cellWidth;
	}

	/**
	 * A row holding the line's number of cells side by side, each a cell width wide.
	 */
	@Override
	protected VerticalItemView createContentView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		VerticalItemView row = new VerticalItemView(context);
		row.initialize();
		LinearLayout cellsLayout = new LinearLayout(context);
		cellsLayout.setOrientation(LinearLayout.HORIZONTAL);
		int cellWidth = getCellWidth(viewFactory.getUiCalculations());
		for (int i = 0; i < blockPosition.getElementsInView(); i++) {
			VerticalItemView cell = viewFactory.inflateCell(context,
					isWeb() ? R.layout.vertical_view_webview_cell : R.layout.vertical_view_playlist_cell);
			cellsLayout.addView(cell, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		row.addView(cellsLayout);
		return row;
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		LinearLayout cellsLayout = (LinearLayout) view.getChildAt(0);
		List<PageMasterPage.Cell> cells = page.getCells();
		int width = getCellWidth(uiController.getCalculations());
		// The row's height as fitToLine set it, with the padding taken off.
		int height = view.getViewHeight();
		for (int i = 0; i < cellsLayout.getChildCount(); i++) {
			int position = blockPosition.getPositionInBlock() + i;
			// Stops at the end of the page's cells, even when the view holds more cell views.
			if (position >= cells.size()) {
				break;
			}
			PageMasterPage.Cell cell = cells.get(position);
			VerticalItemView cellView = (VerticalItemView) cellsLayout.getChildAt(i);
			// a row made for another block of the same shape may have other cell widths
			cellView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			cellView.setSize(width, height);
			// Cleared first so nothing from the view's earlier use stays behind.
			cellView.clearBlockData();
			if (isWeb()) {
				setupWebCell((VerticalViewWebViewCell) cellView, cell, width, height);
			} else {
				setupPlaylistCell((VerticalViewPlaylistCell) cellView, cell, width, height);
			}
		}
	}

	private void setupPlaylistCell(VerticalViewPlaylistCell cellView, PageMasterPage.Cell cell, int width, int height) {
		cellView.setTitleText(cell.getTitle());
		cellView.setContentType(cell.getContentType());
		cellView.setUrl(cell.getUrl());
		cellView.setDestType(cell.getDestType());
		cellView.setViewText(cell.getLine1());
		cellView.setNextScreenTitle(TextUtils.isEmpty(cell.getNextScreenTitle())
				? context.getString(R.string.default_title_for_playlist_view_cell) : cell.getNextScreenTitle());
		cellView.setImgUrl(cell.getImgUrl());
		cellView.setImgMd5(cell.getImgMd5());
		SparseArray<String> additional = new SparseArray<String>();
		if (!TextUtils.isEmpty(cell.getEpisodeId())) {
			additional.put(CommonCellItem.PODCAST_EPISODE_ID, cell.getEpisodeId());
		}
		if (!TextUtils.isEmpty(cell.getPodcastShow())) {
			additional.put(CommonCellItem.PODCAST_SHOW, cell.getPodcastShow());
		}
		cellView.copyAdditonalText(additional);
		loadCellImage(cell, cellView.getImageView(), width, height);
	}

	private void setupWebCell(VerticalViewWebViewCell cellView, PageMasterPage.Cell cell, int width, int height) {
		cellView.setTitleText(cell.getTitle());
		cellView.setUrl(cell.getUrl());
		cellView.setDestType(cell.getDestType());
		cellView.setLine1(cell.getLine1());
		cellView.setNextScreenTitle(cell.getNextScreenTitle());
		cellView.setImgUrl(cell.getImgUrl());
		cellView.setImgMd5(cell.getImgMd5());
		cellView.setImgWidth(cell.getImgWidth());
		cellView.setImgHeight(cell.getImgHeight());
		cellView.setImageSize(width, height);
		loadCellImage(cell, cellView.getImageView(), width, height);
	}

	/**
	 * Loads the cell's image at the cell's size; a cell without one shows the no-image picture.
	 */
	private void loadCellImage(PageMasterPage.Cell cell, ImageView imageView, int width, int height) {
		if (TextUtils.isEmpty(cell.getImgUrl())) {
			uiController.setImageToNoImage(imageView);
		} else {
			uiController.loadImage(null, cell.getImgUrl(), cell.getImgMd5(), imageView,
					uiController.getAtlasForViewStyle(page.getViewStyle()), width, height, false);
		}
	}

	/**
	 * The cells are always there.
	 */
	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		// The cells come with the page, so loading shows the same as complete.
		setupCompleteView(blockPosition, view);
	}

	/**
	 * The cells come with the page.
	 */
	@Override
	public void updateContent(HandlerWrapper handler) {
	}
}
