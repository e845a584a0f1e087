/*
 * Collects a message and an e-mail address, checks them, and posts them to a server from a worker
 * thread. onCreate caps the message at 160 characters and keeps a live counter of the characters
 * left. send validates the form, disables the button and runs post off the UI thread. onSent runs
 * back on the UI thread: it re-enables the form, broadcasts the outcome as "sms_sent" with
 * RESULT_OK or RESULT_CANCELED, and finishes only on success. The disabled send button keeps a
 * second post from starting while one is still running.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * "Text the station": a message form whose text and the sender's e-mail address are posted as a
 * form to contentUrl. The outcome goes out as the "sms_sent" broadcast with one part, which
 * MainActivity turns into the success or failure message; the form closes after a success.
 * Extras: contentUrl, stationName, nxt_scrn_title.
 */
public class TextStationActivity extends BaseAdActivity {

	/** The longest message the form takes. */
	public static final int MAX_MESSAGE_LENGTH = 160;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.sms_text)
	private EditText messageEditText;

	@InjectView(R.id.chars_left)
	private TextView charsLeftTextView;

	@InjectView(R.id.email_address)
	private EditText emailEditText;

	@InjectView(R.id.sms_send)
	private Button sendButton;

	@InjectExtra(value = "contentUrl", optional = true)
	private String contentUrl;

	@InjectExtra(value = "stationName", optional = true)
	private String stationName;

	@InjectExtra(value = "nxt_scrn_title", optional = true)
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_station);

		// Uses the text_station_title string when no title extra is given.
		titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.text_station_title) : title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The LengthFilter stops input at 160 characters, so the counter never goes below 0.
		messageEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_MESSAGE_LENGTH) });
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCharsLeft();
			}
		});
		// Fills the counter before any typing; an empty field shows 160.
		updateCharsLeft();

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void updateCharsLeft() {
		// Counts the untrimmed text, so 150 characters including spaces leave 10.
		int left = MAX_MESSAGE_LENGTH - messageEditText.getText().length();
		charsLeftTextView.setText(getString(R.string.text_characters, left));
	}

	/**
	 * Checks the form, then posts it on a worker thread. The send button stays disabled until the
	 * answer is in.
	 */
	private void send() {
		// The text is trimmed, so a message of only spaces counts as empty.
		final String message = messageEditText.getText().toString().trim();
		final String email = emailEditText.getText().toString().trim();

		if (TextUtils.isEmpty(message)) {
			DialogUtils.showMessageBox(this, getString(R.string.text_message_text_required));
			return;
		}
		// An empty address also fails this check.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			DialogUtils.showMessageBox(this, getString(R.string.text_email_required));
			return;
		}

		// The button is disabled before the thread starts, so a double tap cannot post twice.
		sendButton.setEnabled(false);
		showIndicator(indicatorImageView);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// post blocks on the network, which is why it runs on this worker thread.
				final boolean sent = post(message, email);
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						onSent(sent);
					}
				});
			}
		}, "TextStation").start();
	}

	private void onSent(boolean sent) {
		hideIndicator(indicatorImageView);
		// Re-enabled so the user can retry after a failure; after a success the activity finishes
		// anyway.
		sendButton.setEnabled(true);

		Intent result = new Intent("sms_sent");
		// Reported as one part, because the form sends a single request.
		result.putExtra(SmsStationActivity.SMS_PARTS_COUNT, 1);
		// setPackage limits delivery to receivers in this app.
		result.setPackage(getPackageName());
		// The ordered broadcast carries the outcome as its initial result code: RESULT_OK after a
		// 2xx answer, RESULT_CANCELED for every other outcome.
		sendOrderedBroadcast(result, null, null, null, sent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null, null);

		if (sent) {
			finish();
		}
	}

	/**
	 * Posts message, email and station_name as application/x-www-form-urlencoded.
	 *
	 * @return true when the server answered 2xx
	 */
	private boolean post(String message, String email) {
		// A missing url counts as a failed send, so the user gets the failure message.
		if (TextUtils.isEmpty(contentUrl)) {
			LogFactory.get().w(TextStationActivity.class, "No url to send the text to");
			return false;
		}
		HttpURLConnection connection = null;
		try {
			// Each value is URL-encoded, so an & or = inside the message cannot split the fields;
			// a null station name is sent as an empty value.
			String body = "message=" + URLEncoder.encode(message, "UTF-8")
					+ "&email=" + URLEncoder.encode(email, "UTF-8")
					+ "&station_name=" + URLEncoder.encode(stationName == null ? "" : stationName, "UTF-8");
			// The body is measured in bytes rather than characters, because non-ASCII characters
			// take more than one UTF-8 byte and fixed-length mode needs the byte count.
			byte[] bytes = body.getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(contentUrl).openConnection();
			// With 15-second connect and read timeouts, a stalled server ends as a failure instead
			// of holding the worker thread.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends the request with a Content-Length equal to bytes.length; the write below must
			// send exactly that many bytes.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// Blocks until the server answers; for example, 201 counts as sent, while 302 or 500
			// counts as failed.
			int code = connection.getResponseCode();
			LogFactory.get().i(TextStationActivity.class, "Text sent, answer " + code);
			return code >= 200 && code < 300;
		} catch (IOException e) {
			LogFactory.get().e(TextStationActivity.class, "Fail to send the text", e);
			return false;
		} finally {
			// The disconnect in finally runs on every path after openConnection, including one
			// that ends in an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
