package io.visualised.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text, as it arrives — passed on to the inbox, one per sender.
 */
public class Arriving extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null) return;
		// A long text arrives as several, one after the other, to read back as
		// the one it was sent as.
		LinkedHashMap<String, StringBuilder> by = new LinkedHashMap<String, StringBuilder>();
		for(SmsMessage msg : parts)
			if (msg != null && msg.getOriginatingAddress() != null)
				{
				StringBuilder text = by.get(msg.getOriginatingAddress());
				// Parts are grouped by sender, in the order their senders first appear.
				if (text == null) by.put(msg.getOriginatingAddress(), text = new StringBuilder());
				if (msg.getMessageBody() != null) text.append(msg.getMessageBody());
				}
		for(Map.Entry<String, StringBuilder> msg : by.entrySet())
			Inbox.arrived(context, "sms", msg.getKey(), msg.getValue().toString());
		}
}
