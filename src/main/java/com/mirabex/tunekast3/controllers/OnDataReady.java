package com.mirabex.tunekast3.controllers;

/**
 * Receives a loaded piece of data (may be null when nothing came back).
 */
public interface OnDataReady<T> {
	void onReady(T data);
}
