package com.mirabex.tunekast3.verticalui;

/**
 * One row of the vertical list: which block it belongs to, what kind of view it needs, how tall it
 * is and where it sits in its block and in the list.
 */
public class BlockLine {

	private final BlockItem block;
	private final short viewContentType;
	private final short elementsInView;
	private final int positionInBlock;
	private final int height;

	private int index = 0;
	/**
	 * Hiding keeps the line in the list; only its height becomes 0.
	 */
	private boolean visible = true;
	private boolean blockStart = false;
	private int localViewId = 0;

	/**
	 * @param positionInBlock which content of the block the line shows, e.g. the headline number
	 *                        or the first cell of the row
	 * @param height          the row height in pixels, cell padding included
	 */
	public BlockLine(BlockItem block, int viewContentType, int elementsInView, int positionInBlock, int height) {
		this.block = block;
		// Both values must fit in a short; the cast silently cuts larger ones.
		this.viewContentType = (short) viewContentType;
		this.elementsInView = (short) elementsInView;
		this.positionInBlock = positionInBlock;
		// A negative height is stored as 0.
		this.height = Math.max(height, 0);
	}

	public BlockItem getBlock() {
		return block;
	}

	public short getViewContentType() {
		return viewContentType;
	}

	public short getElementsInView() {
		return elementsInView;
	}

	public int getPositionInBlock() {
		return positionInBlock;
	}

	/**
	 * The height the row has in the list: 0 while the line is hidden.
	 */
	public int getLineHeight() {
		return visible ? height : 0;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isBlockStart() {
		return blockStart;
	}

	public void setBlockStart(boolean blockStart) {
		this.blockStart = blockStart;
	}

	/**
	 * Position of the line in the whole list.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The adapter's view type for the line; 0 until the adapter numbers it.
	 */
	public int getLocalViewId() {
		return localViewId;
	}

	public void setLocalViewId(int localViewId) {
		this.localViewId = localViewId;
	}
}
