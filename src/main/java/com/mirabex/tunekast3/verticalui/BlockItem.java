package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.PageMasterPage;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * One content block of the vertical list, made from one page master entry: it makes the block's
 * lines, builds and fills their views, and loads its content. Blocks come from the injector.
 *
 * Each line is a full-width row of its height; the cell padding sits inside the row, so the
 * content area is getNearlyWidth() wide and the line height less the padding high. A hidden line
 * collapses to nothing. Title and "more" lines are built here for every block.
 */
public abstract class BlockItem {

	protected Context context;

	protected PageMasterPage page;

	@Inject
	protected VerticalUiController uiController;

	public PageMasterPage getPage() {
		return page;
	}

	public void setPage(PageMasterPage page) {
		this.page = page;
	}

	public void initialize(Context context) {
		this.context = context;
	}

	public abstract boolean isComplete();

	/**
	 * @return the block's BlockTypes value
	 */
	public abstract int getType();

	/**
	 * Makes the block's lines: one line of the block's type and row height.
	 */
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		// One line showing one element, starting at content 0.
		lines.add(new BlockLine(this, getType(), 1, 0, getRowHeight(uiCalculations)));
		return lines;
	}

	/**
	 * Builds a view for the line: title and "more" lines get theirs here, content lines get
	 * createContentView's.
	 */
	public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		switch (blockPosition.getViewContentType()) {
		case BlockTypes.TYPE_TITLE:
			return viewFactory.inflateCell(context, R.layout.vertical_view_title);
		case BlockTypes.TYPE_MORE:
			return viewFactory.inflateCell(context, R.layout.vertical_view_more);
		default:
			return createContentView(viewFactory, blockPosition);
		}
	}

	/**
	 * Sizes the view to the line, then fills it: title and "more" lines from the page, content
	 * lines as complete or loading by isComplete().
	 */
	public void setupView(BlockLine blockPosition, VerticalItemView view) {
		fitToLine(blockPosition, view);
		switch (blockPosition.getViewContentType()) {
		case BlockTypes.TYPE_TITLE:
			setupTitleView(view);
			break;
		case BlockTypes.TYPE_MORE:
			setupMoreView(view);
			break;
		default:
			// Decided when the row is bound; a block that completes later must call refreshList to
			// show its content.
			if (isComplete()) {
				setupCompleteView(blockPosition, view);
			} else {
				setupLoadingView(blockPosition, view);
			}
		}
	}

	protected abstract void setupCompleteView(BlockLine blockPosition, VerticalItemView view);

	protected abstract void setupLoadingView(BlockLine blockPosition, VerticalItemView view);

	/**
	 * Starts loading the block's content; handler runs the results on the list's thread.
	 */
	public abstract void updateContent(HandlerWrapper handler);

	/**
	 * @return the width of a row's content: the screen width less the cell padding
	 */
	public int getNearlyWidth(UiCalculations uiCalculations) {
		// E.g. a 720-pixel screen with 40 pixels of padding gives 680.
		return uiCalculations.getScreenWidth() - uiCalculations.getVerticalUiViewPaddingWidth();
	}

	/**
	 * @return the height of a row's content: the row height less the cell padding
	 */
	public int getNearlyHeight(UiCalculations uiCalculations) {
		// Taken from the row height, not from the line's, so a hidden line still reports its full
		// content height.
		return getRowHeight(uiCalculations) - uiCalculations.getVerticalUiViewPaddingHeight();
	}

	/**
	 * Height of the block's row, padding included. This default is the now-playing row: an image
	 * as high as the screen is wide over one now-playing text row. Other blocks override it.
	 */
	protected int getRowHeight(UiCalculations uiCalculations) {
		// A negative calculation is taken as 0.
		int textHeight = Math.max(uiCalculations.get(R.id.currentMasterNowPlayingTextView, CalculationTypes.Height), 0);
		// E.g. width 720, text 60 and padding 40 give a row of 820.
		return uiCalculations.getScreenWidth() + textHeight + uiCalculations.getVerticalUiViewPaddingHeight();
	}

	/**
	 * A plain row that the block fills on setup; blocks with their own cells override this.
	 */
	protected VerticalItemView createContentView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		VerticalItemView view = new VerticalItemView(context);
		view.initialize();
		return view;
	}

	/**
	 * @return a line over the block's content, as high as the title cell
	 */
	protected BlockLine createTitleLine(UiCalculations uiCalculations) {
		int height = Math.max(uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height), 0);
		return new BlockLine(this, BlockTypes.TYPE_TITLE, 1, 0, height + uiCalculations.getVerticalUiViewPaddingHeight());
	}

	/**
	 * @return the "more" line under the block's content, or null when the page has no "more" text
	 */
	protected BlockLine createMoreLine(UiCalculations uiCalculations) {
		if (TextUtils.isEmpty(page.getMoreText())) {
			return null;
		}
		int height = Math.max(uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height), 0);
		return new BlockLine(this, BlockTypes.TYPE_MORE, 1, 0, height + uiCalculations.getVerticalUiViewPaddingHeight());
	}

	/**
	 * Makes the view the line's size with the padding inside, or collapses it when the line is
	 * hidden.
	 */
	protected void fitToLine(BlockLine blockPosition, VerticalItemView view) {
		UiCalculations uiCalculations = uiController.getCalculations();
		int height = blockPosition.getLineHeight();
		// Set on every setup, since a reused view may have held a line of another height.
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		view.setLineHidden(!blockPosition.isVisible());
		if (blockPosition.isVisible()) {
			int paddingWidth = uiCalculations.getVerticalUiViewPaddingWidth();
			int paddingHeight = uiCalculations.getVerticalUiViewPaddingHeight();
			// An odd padding puts the extra pixel on the right and bottom, e.g. 41 splits 20 and
			// 21, so the total always equals the padding.
			view.setPadding(paddingWidth / 2, paddingHeight / 2, paddingWidth - paddingWidth / 2, paddingHeight - paddingHeight / 2);
			// Clamped so a row shorter than its padding gets a content height of 0, not a negative
			// one.
			view.setSize(getNearlyWidth(uiCalculations), Math.max(height - paddingHeight, 0));
		} else {
			view.setPadding(0, 0, 0, 0);
			// Without padding and with height 0, a hidden row takes no space.
			view.setSize(getNearlyWidth(uiCalculations), 0);
		}
	}

	/**
	 * Shows the page's title in the title font.
	 */
	protected void setupTitleView(VerticalItemView view) {
		TextView label = (TextView) view.findViewById(R.id.vertical_view_label_text);
		if (label != null) {
			label.setText(page.getTitle());
			if (uiController.getCopperplateFont() != null) {
				label.setTypeface(uiController.getCopperplateFont());
			}
		}
	}

	/**
	 * Shows the page's "more" text; a tap opens the page's menu target as a menu item would.
	 */
	protected void setupMoreView(VerticalItemView view) {
		TextView label = (TextView) view.findViewById(R.id.vertical_view_more_label);
		if (label != null) {
			label.setText(page.getMoreText());
		}
		// A null menu name is sent as an empty string; url and title are sent even when null.
		final String menuName = page.getMoreMenuName() != null ? page.getMoreMenuName() : "";
		final String url = page.getMoreUrl();
		final String title = page.getTitle();
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(MenuController.ACTION_MENU_ITEM_CLICKED);
				intent.putExtra(MenuController.EXTRAS_MENU_ITEM, menuName);
				intent.putExtra("nxt_scrn_url", url);
				intent.putExtra("nxt_scrn_title", title);
				v.getContext().sendBroadcast(intent);
			}
		});
	}

	/**
	 * Asks the list to rebind its rows on the list's thread.
	 */
	protected void refreshList() {
		uiController.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The adapter can be null before the list is set up, and then nothing is
				// refreshed.
				if (uiController.getAdapter() != null) {
					uiController.getAdapter().notifyDataSetChanged();
				}
			}
		});
	}
}
