package com.mirabex.tunekast3.activities;

/**
 * Names the int extra of the "sms_sent" broadcast that MainActivity counts into one success or
 * failure message.
 */
public class SmsStationActivity {

	/** Int extra of the "sms_sent" broadcast: the number of parts of the message. */
	public static final String SMS_PARTS_COUNT = "SMS_PARTS_COUNT";
}
