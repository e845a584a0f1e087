package com.mirabex.tunekast3.utils.vector;

/**
 * A pair of float values, used as a width and height by the UI calculations.
 */
public class Vector2f {

	/**
	 * Both values are public, mutable and start at 0 until set.
	 */
	public float x;

	public float y;
}
