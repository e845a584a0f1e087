package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

/**
 * Block of one title line that heads the blocks after it; its text is the page's title, so it has
 * nothing to load.
 */
public class TitleBlock extends BlockItem {

	@Override
	public boolean isComplete() {
		// Always complete: the title is known from the page.
		return true;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_TITLE;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		// The block is only its title line; no content lines follow.
		lines.add(createTitleLine(uiCalculations));
		return lines;
	}

	/**
	 * Title lines are filled by BlockItem.setupView; the block has no content lines.
	 */
	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		setupTitleView(view);
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		// Loading and complete look the same, since the text needs no loading.
		setupTitleView(view);
	}

	/**
	 * The title comes with the page.
	 */
	@Override
	public void updateContent(HandlerWrapper handler) {
	}
}
