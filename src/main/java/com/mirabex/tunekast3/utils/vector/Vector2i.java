package com.mirabex.tunekast3.utils.vector;

/**
 * A pair of int values, used as a width and height in pixels.
 */
public class Vector2i {

	public int x;

	public int y;

	/**
	 * The values are stored as given; nothing checks for zero or negative sizes.
	 */
	public Vector2i(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
