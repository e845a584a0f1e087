package com.mirabex.tunekast3.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.norvazo.logging.LogFactory;

import java.util.ArrayList;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Sends the station an SMS from an in-app form. The text goes out with SmsManager in as many parts
 * as it needs; each part's sent-intent is the "sms_sent" broadcast carrying the part count under
 * SMS_PARTS_COUNT, which MainActivity counts into one success or failure message.
 * Extras: nxt_scrn_url (the number, bare or as a tel:, sms: or smsto: URI), nxt_scrn_title.
 */
public class SmsStationActivity extends BaseAdActivity {

	/** Int extra of the "sms_sent" broadcast: the number of parts of the message. */
	public static final String SMS_PARTS_COUNT = "SMS_PARTS_COUNT";

	public static final String ACTION_SMS_SENT = "sms_sent";

	private static final int SINGLE_PART_LENGTH = 160;
	private static final int MULTI_PART_LENGTH = 153;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.sms_text)
	private EditText messageEditText;

	@InjectView(R.id.chars_left)
	private TextView charsLeftTextView;

	@InjectView(R.id.sms_send)
	private Button sendButton;

	@InjectExtra(value = "nxt_scrn_url", optional = true)
	private String url;

	@InjectExtra(value = "nxt_scrn_title", optional = true)
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_station);

		titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.sms_station_title) : title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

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
		updateCharsLeft();

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * Shows how many characters are left in the current part and how many parts the text takes,
	 * counted as plain GSM text: one part holds 160 characters, each part of a longer text 153.
	 */
	private void updateCharsLeft() {
		int length = messageEditText.getText().length();
		int parts = length <= SINGLE_PART_LENGTH ? 1 : (length + MULTI_PART_LENGTH - 1) / MULTI_PART_LENGTH;
		int left = (parts == 1 ? SINGLE_PART_LENGTH : parts * MULTI_PART_LENGTH) - length;
		charsLeftTextView.setText(getString(R.string.sms_characters, left, parts));
	}

	private void send() {
		String text = messageEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			DialogUtils.showMessageBox(this, getString(R.string.sms_message_text_required));
			return;
		}
		String number = getNumber(url);
		if (TextUtils.isEmpty(number)) {
			LogFactory.get().w(SmsStationActivity.class, "No station number in " + url);
			DialogUtils.showMessageBox(this, getString(R.string.sms_send_failed_message));
			return;
		}

		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(text);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			Intent sent = new Intent(ACTION_SMS_SENT);
			sent.setPackage(getPackageName());
			sent.putExtra(SMS_PARTS_COUNT, parts.size());
			sentIntents.add(PendingIntent.getBroadcast(this, i, sent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		LogFactory.get().i(SmsStationActivity.class, "Send sms in " + parts.size() + " part(s)");
		smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
		finish();
	}

	/**
	 * @return the number of a bare number or of a tel:, sms: or smsto: URI, or null
	 */
	static String getNumber(String raw) {
		if (TextUtils.isEmpty(raw)) {
			return null;
		}
		String value = raw.trim();
		Uri uri = Uri.parse(value);
		String scheme = uri.getScheme();
		if (scheme != null && (scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("sms") || scheme.equalsIgnoreCase("smsto"))) {
			value = uri.getSchemeSpecificPart();
			int query = value.indexOf('?');
			if (query >= 0) {
				value = value.substring(0, query);
			}
		}
		return TextUtils.isEmpty(value) ? null : value;
	}
}
