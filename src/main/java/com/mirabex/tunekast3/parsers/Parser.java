package com.mirabex.tunekast3.parsers;

/**
 * Turns a server reply into a model.
 */
public interface Parser<T> {

	T parse(String content);
}
