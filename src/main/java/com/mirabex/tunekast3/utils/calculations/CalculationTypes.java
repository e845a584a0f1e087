package com.mirabex.tunekast3.utils.calculations;

/**
 * The kinds of value a UiCalculation keeps for its view: a size or one of the four margins.
 */
public enum CalculationTypes {
	/**
	 * These are EnumMap keys in UiCalculation, so declaration order is the map's iteration order.
	 */
	Width,
	Height,
	TopMargin,
	LeftMargin,
	RightMargin,
	BottomMargin
}
