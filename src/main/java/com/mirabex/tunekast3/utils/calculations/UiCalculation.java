package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

import java.util.EnumMap;
import java.util.Map;

/**
 * One element's sizes and margins, worked out once by cahceCaculation and applied to its view by
 * setupView. UiCalculations keeps one per element id. The anonymous subclasses in UiCalculations
 * call dimen, scaledWidth, scaledHeight and friends unqualified, so this class declares none of
 * those names: they must resolve to the enclosing UiCalculations.
 */
public abstract class UiCalculation {

	private final int calculationId;

	/**
	 * An EnumMap keeps one value per type, so a later put for the same type replaces the earlier
	 * one.
	 */
	private final Map<CalculationTypes, Float> calculatedValues = new EnumMap<CalculationTypes, Float>(CalculationTypes.class);

	public UiCalculation(int id) {
		this.calculationId = id;
	}

	/**
	 * Works out the values from the helper's screen metrics and stores them with put.
	 */
	public abstract void cahceCaculation(UiCalculations helper);

	/**
	 * Applies the stored values to the view. Calculations that only feed others keep this no-op.
	 */
	public void setupView(View view, UiCalculations helper) {
	}

	/**
	 * The params are ignored here. Subclasses that need them override this method.
	 */
	public void setupViewWithParams(View view, UiCalculations helper, Object... params) {
		setupView(view, helper);
	}

	protected void put(CalculationTypes type, float value) {
		calculatedValues.put(type, value);
	}

	/**
	 * @return the stored value truncated to whole pixels, or 0 when none was put
	 */
	protected int getCached(CalculationTypes type) {
		Float value = calculatedValues.get(type);
		// The cast truncates toward zero, so 190.9 becomes 190 and -0.5 becomes 0.
		return value == null ? 0 : (int) value.floatValue();
	}

	/**
	 * The helper is unused here and only cached values are returned. Subclasses may override this
	 * to compute values on demand.
	 */
	public int get(CalculationTypes type, UiCalculations helper) {
		return getCached(type);
	}
}
