package com.mirabex.tunekast3.utils.calculations;

import com.mirabex.tunekast3.R;

/**
 * Sizes of the slide-out main menu: the open panel, its side and content margins, and one slot
 * of the 3x3 button grid. The panel spans the scaled base width and keeps the base aspect ratio;
 * a slot is a third of the panel less the content margin on each side.
 */
public class MainMenuCalculations extends UiCalculation {

	private int menuWidth;
	private int menuHeight;
	private int sidesMargin;
	private int contentMargin;
	private int itemWidth;
	private int itemHeight;

	public MainMenuCalculations(int id) {
		super(id);
	}

	@Override
	public void cahceCaculation(UiCalculations helper) {
		float baseWidth = helper.dimen(R.dimen.n_main_menu_width);
		float baseHeight = helper.dimen(R.dimen.n_main_menu_height);

		float width = helper.scaledWidth(baseWidth);
		// The height keeps the base aspect ratio. With a 300x400 base and a scaled width of 450,
		// the height is 450*400/300 = 600.
		float height = width * baseHeight / baseWidth;
		float sides = helper.scaledWidthDimen(R.dimen.n_main_menu_sides_margin);
		float content = helper.scaledWidthDimen(R.dimen.n_main_menu_content_margin);

		menuWidth = (int) width;
		menuHeight = (int) height;
		sidesMargin = (int) sides;
		contentMargin = (int) content;
		// This subtracts before dividing and truncates last. With width 600 and content 15, a slot
		// is (600-30)/3 = 190.
		itemWidth = (int) ((width - 2f * content) / 3f);
		itemHeight = (int) ((height - 2f * content) / 3f);

		// Only the width and height go into the shared values. For a margin, get() returns 0, and
		// the margins and slots are read through the getters.
		put(CalculationTypes.Width, width);
		put(CalculationTypes.Height, height);
	}

	public int getMenuWidth() {
		return menuWidth;
	}

	public int getMenuHeight() {
		return menuHeight;
	}

	public int getSidesMargin() {
		return sidesMargin;
	}

	public int getContentMargin() {
		return contentMargin;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public int getItemHeight() {
		return itemHeight;
	}
}
