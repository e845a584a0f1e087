package com.mirabex.tunekast3.verticalui;

import android.content.Context;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterPage;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Turns the page master into the vertical list: one block per page entry, in order, and their
 * lines numbered one after another, ending with a filler line. The list always has that filler
 * line, so it is never empty. The line list is the adapter's own.
 */
public class BlockController {

	private final HandlerWrapper handler;
	private final ArrayList<BlockItem> blocks = new ArrayList<BlockItem>();
	private final ArrayList<BlockLine> blockPositions = new ArrayList<BlockLine>();
	private BlockLine errorFakeLine;

	public BlockController(HandlerWrapper handler) {
		this.handler = handler;
	}

	/**
	 * Makes the blocks from the injector and their lines. The first line of each block is where
	 * the auto scroll stops. Entries of an unknown type are left out.
	 */
	public void constructBlocks(Context mainActivity, PageMaster pageMaster, VerticalViewFactory viewFactory) {
		Injector injector = RoboGuice.getInjector(mainActivity);
		UiCalculations uiCalculations = viewFactory.getUiCalculations();
		// Both lists are emptied rather than replaced, since the adapter holds blockPositions
		// itself; a rebuild does not add to the old lines.
		blocks.clear();
		blockPositions.clear();

		PageMasterPage lastPage = null;
		List<PageMasterPage> pages = pageMaster != null ? pageMaster.getPages() : null;
		if (pages != null) {
			for (PageMasterPage page : pages) {
				BlockItem block = createBlock(injector, page);
				if (block == null) {
					LogFactory.get().w(BlockController.class, "Unknown block type: " + page.getBlockType());
					continue;
				}
				block.setPage(page);
				block.initialize(mainActivity);
				ArrayList<BlockLine> lines = block.createBlockPositions(uiCalculations);
				// A block with no lines adds no rows but is still kept and still loads.
				if (!lines.isEmpty()) {
					lines.get(0).setBlockStart(true);
				}
				blockPositions.addAll(lines);
				blocks.add(block);
				lastPage = page;
			}
		}

		FakeBlock fakeBlock = injector.getInstance(FakeBlock.class);
		// The filler takes the last known page, or an empty one when no block was made.
		fakeBlock.setPage(lastPage != null ? lastPage : new PageMasterPage());
		fakeBlock.initialize(mainActivity);
		blockPositions.addAll(fakeBlock.createBlockPositions(uiCalculations));
		// Not added to the list, so its index is never set and stays 0.
		errorFakeLine = fakeBlock.createFakeLine(uiCalculations);

		// Numbered after the filler is added, so every index equals the line's position in the
		// list.
		for (int i = 0; i < blockPositions.size(); i++) {
			blockPositions.get(i).setIndex(i);
		}
		LogFactory.get().i(BlockController.class, "Blocks: " + blocks.size() + ", lines: " + blockPositions.size());
	}

	private static BlockItem createBlock(Injector injector, PageMasterPage page) {
		String type = page.getBlockType();
		// The constant comes first, so a null type matches nothing and the entry is skipped.
		if (PageMasterPage.TYPE_CURRENT_MASTER.equals(type)) {
			return injector.getInstance(CurrentMasterBlock.class);
		} else if (PageMasterPage.TYPE_RSS.equals(type) || PageMasterPage.TYPE_TEXT_RSS.equals(type)) {
			return injector.getInstance(RssBlock.class);
		} else if (PageMasterPage.TYPE_PLAYLIST.equals(type) || PageMasterPage.TYPE_WEBVIEW.equals(type)) {
			// Playlist and web pages share CellsBlock, which tells them apart by the page's type.
			return injector.getInstance(CellsBlock.class);
		} else if (PageMasterPage.TYPE_TITLE.equals(type)) {
			return injector.getInstance(TitleBlock.class);
		} else if (PageMasterPage.TYPE_AD.equals(type)) {
			return injector.getInstance(AdBlock.class);
		}
		return null;
	}

	/**
	 * @return the lines of the list, in order (the adapter's list itself)
	 */
	public List<BlockLine> getBlockPositions() {
		return blockPositions;
	}

	/**
	 * @return the line shown for positions outside the list; it is not in the list
	 */
	public BlockLine getErrorFakeLine() {
		return errorFakeLine;
	}

	/**
	 * Starts every block loading its content.
	 */
	public void startLoadContent() {
		for (BlockItem block : blocks) {
			block.updateContent(handler);
		}
	}
}
