package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result channel of every MirabexHttpUtils request; the methods run on the HandlerWrapper that was
 * passed with the request.
 */
public interface DataCallback<T> {

	/**
	 * These callbacks are posted through the HandlerWrapper, so they are dropped once it is
	 * disposed or its owner closed.
	 */
	void onTimeout(SocketTimeoutException exception);

	/**
	 * @param data the parsed result; may be null
	 */
	void onReady(T data);

	void onError(Exception exception);
}
