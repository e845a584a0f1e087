package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirabex.tunekast3.R;

/**
 * One-button message dialogs. A screen shown inside an activity group (e.g. car mode) shows them
 * on its parent, which owns the window.
 */
public class DialogUtils {

	private DialogUtils() {
	}

	public static void showMessageBox(Context context, String message) {
		showMessageBox(context, message, null);
	}

	/**
	 * @param onDismiss run when the dialog goes away (button, back or outside); may be null
	 */
	public static void showMessageBox(Context context, String message, final Runnable onDismiss) {
		Context owner = context;
		// A child of an activity group has a parent. The dialog is built on that parent, which
		// owns the window.
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			owner = ((Activity) context).getParent();
		}
		AlertDialog dialog = new AlertDialog.Builder(owner)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		// The listener fires on every way the dialog goes away: the button, back, or a touch
		// outside.
		if (onDismiss != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismiss.run();
				}
			});
		}
		dialog.show();
	}
}
