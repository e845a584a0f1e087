package com.mirabex.tunekast3.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.norvazo.logging.LogFactory;

import java.io.File;

/**
 * The debug menu of a screen: "send log" packs the logs and mails them, "resend log" mails the last
 * packed logs again.
 */
public class LogCollectorUI {

	@Inject
	private Context context;

	@Inject
	private LogCollector logCollector;

	/**
	 * @return true when the item was one of the debug menu's
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		File file;
		if (item.getItemId() == R.id.send_log) {
			// Every send is remembered, so resend mails this same zip. A failed save returns null
			// and stores nothing.
			file = logCollector.saveLog(Application.WRITE_HPROF);
			logCollector.addToSentLogs(file);
		} else if (item.getItemId() == R.id.resend_log) {
			file = logCollector.getLastSentLog();
		} else {
			return false;
		}
		// null comes from a failed save, or when there was no earlier send whose zip still exists.
		if (file == null) {
			CustomToast.showToast(context, "No logs to send");
		} else {
			sendLog(context.getResources().getStringArray(R.array.cant_load_library_support_email),
					context.getString(R.string.app_name) + " logs", "", Uri.fromFile(file));
		}
		return true;
	}

	/**
	 * Opens a mail composer with the attachment.
	 */
	public void sendLog(String[] to, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to apps that send mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		}
		Intent chooser = Intent.createChooser(intent, subject);
		// The injected context may not be an Activity, so the chooser is started in a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			LogFactory.get().w(LogCollectorUI.class, "no mail app", e);
			CustomToast.showToast(context, "No mail app");
		}
	}
}
