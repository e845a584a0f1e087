package com.mirabex.tunekast3.utils;

/**
 * A Runnable that carries one parameter, set by the helper that runs it.
 */
public abstract class RunnableWithParams<T> implements Runnable {

	/**
	 * Null until setParam is called.
	 */
	private T param;

	public T getParam() {
		return param;
	}

	public void setParam(T param) {
		this.param = param;
	}
}
