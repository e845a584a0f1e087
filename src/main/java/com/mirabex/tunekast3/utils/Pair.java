/*
 * Immutable holder of two values of independent types, each set once in the constructor and never
 * checked for null.
 */
package com.mirabex.tunekast3.utils;

/**
 * Two values held together.
 */
public class Pair<L, R> {

	private final L leftValue;

	private final R rightValue;

	public Pair(L leftValue, R rightValue) {
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public L getLeftValue() {
		return leftValue;
	}

	public R getRightValue() {
		return rightValue;
	}
}
