package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;

/**
 * Toasts that may be asked for from any thread: a plain short one and a big long one (layout
 * big_text_toast_layout).
 */
public class CustomToast {

	private CustomToast() {
	}

	public static void showToast(final Context context, final String text) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showBigToast(final Context context, final String text) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				View layout = LayoutInflater.from(context).inflate(R.layout.big_text_toast_layout, null);
				TextView textView = (TextView) layout.findViewById(R.id.big_toast_text);
				textView.setText(text);
				// The toast takes the application context, while the layout is inflated from the
				// given context.
				Toast toast = new Toast(context.getApplicationContext());
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Toasts must be made on the main thread. Called there, the toast shows at once; from any
	 * other thread it is posted to the main thread.
	 */
	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
