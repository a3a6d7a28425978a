/*
 * Watches incoming SMS broadcasts for a billing notice from sender 69937 and, when one is found,
 * launches WebNativeActivity on its content page. Each PDU in the broadcast is decoded into a
 * message, and its sender and body are checked. A matching body sets a flag and yields a ringtone
 * ID taken from its link. Once every PDU has been scanned, at most one activity is started, and it
 * carries that ID.
 */
package com.cyrilor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.cyrilor.android.Constants;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "SMSBroadcastReceiver";

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(LOG_TAG, "Intent recieved: " + intent.getAction());

		if (intent.getAction().equals(SMS_RECEIVED)) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// Each entry of the "pdus" extra is one raw PDU, and a long SMS may arrive split
				// across several of them.
				Object[] pdus = (Object[]) bundle.get("pdus");
				final SmsMessage[] messages = new SmsMessage[pdus.length];
				boolean isBilled = false;
				String ringtoneId = "";

				for (int i = 0; i < pdus.length; i++) {

					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

					String from = messages[i].getOriginatingAddress();
					String body = messages[i].getMessageBody();

					Log.i(LOG_TAG, "Message from: " + from);
					Log.i(LOG_TAG, "Message recieved: " + body);

					if (from.equals("69937")) {
						if (body.indexOf("Cyrilor will charge your bill") != -1) {
							isBilled = true;
							// If more than one part matches, the ID from the last matching part
							// wins.
							ringtoneId = parseRingtoneId(body);
							Log.i(LOG_TAG, "isBilled = true");
						}
					}
				}

				if (isBilled) {
					Intent i = new Intent();
					i.setClassName("com.cyrilor.android",
							"com.cyrilor.android.WebNativeActivity");
					// A receiver's context is not an activity, so starting one from here requires
					// the new-task flag.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("android.intent.action.MAIN");
					i.putExtra(
							"BUNDLE_KEY_WEB_PAGE_NAME",
							Constants.WebPageName.myContent.toString());
					i.putExtra("BUNDLE_KEY_RINGTONE_ID",
							ringtoneId);
					context.startActivity(i);
				}
			}
		}
	}

	/**
	 * Takes the body of a billing SMS message and parses out the ringtone ID.
	 * The text between "http://" and the last slash is split on slashes and
	 * its last segment is returned.
	 * 
	 * @param theSMSBody The body of the SMS message that will be parsed
	 * @return the ringtone ID from the body
	 */
	private String parseRingtoneId(String theSMSBody) {
		int iStart = theSMSBody.indexOf("http://");
		int iEnd = theSMSBody.lastIndexOf('/');
		String sub = theSMSBody.substring(iStart, iEnd);
		String[] parts = sub.split("/");
		
		// Return the ringtone ID
		Log.d(LOG_TAG, parts.toString());
		return parts[parts.length - 1];
	}
}
