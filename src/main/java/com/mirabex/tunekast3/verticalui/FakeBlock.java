package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

/**
 * Owner of the filler line that ends the list (whose sight sends the auto scroll back to the top)
 * and of the line the adapter shows for positions out of range. Its page gives the pause while
 * the filler is on top.
 */
public class FakeBlock extends BlockItem {

	@Override
	public boolean isComplete() {
		// Never shows a loading state: there is nothing to load.
		return true;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_FAKE;
	}

	/**
	 * One filler line as high as the cell padding.
	 */
	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		lines.add(createFakeLine(uiCalculations));
		return lines;
	}

	public BlockLine createFakeLine(UiCalculations uiCalculations) {
		// Position 0 of the block; the line is only as high as the cell padding.
		return new BlockLine(this, BlockTypes.TYPE_FAKE, 1, 0, uiCalculations.getVerticalUiViewPaddingHeight());
	}

	/**
	 * The filler shows an empty row.
	 */
	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		view.removeAllViews();
		// Resource 0 removes any background a recycled view still carried.
		view.setBackgroundResource(0);
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		setupCompleteView(blockPosition, view);
	}

	/**
	 * The filler has no content.
	 */
	@Override
	public void updateContent(HandlerWrapper handler) {
	}
}
