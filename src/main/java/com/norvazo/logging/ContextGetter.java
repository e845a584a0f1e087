package com.norvazo.logging;

import android.content.Context;

/**
 * Gives the logging library a context (the Application implements it), so
 * that the log files can be placed in the app's storage.
 */
public interface ContextGetter {

	Context getContext();
}
