package io.visualised.app;

import android.app.Notification;
import android.app.Person;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A notification, as it's seen — for messages arriving through the messaging
 * apps.
 *
 * Nothing's read but the notifications of the apps listed, and of those only
 * the sender and the words sent.
 */
public class Heard extends NotificationListenerService
{
	/** The messaging apps whose notifications are read. */
	static final Set<String> APPS = new HashSet<String>(Arrays.asList(
		"com.google.android.apps.messaging",       // Google Messages
		"com.samsung.android.messaging"));         // Samsung


	/**
	 * The phone number in a tel: address, keeping only digits and plus signs.
	 *
	 * @param uri what the notification says it's from
	 * @return the number, or null for one that isn't one
	 */
	private static String number(String uri)
		{
		if (uri == null || !uri.startsWith("tel:")) return null;
		String digits = Uri.decode(uri.substring(4)).replaceAll("[^0-9+]", "");
		return digits.isEmpty() ? null : digits;
		}


	@Override
	public void onNotificationPosted(StatusBarNotification post)
		{
		if (post == null || !APPS.contains(post.getPackageName())) return;
		Notification note = post.getNotification();
		// Group summaries are skipped, so each message is taken from its own notification and not
		// counted twice.
		if (note == null || (note.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
		Bundle extras = note.extras;

		// The newest message of a messaging-style notification, and who it's from.
		String from = null, said = null;
		Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
		if (messages != null && messages.length > 0 && messages[messages.length - 1] instanceof Bundle)
			{
			Bundle last = (Bundle) messages[messages.length - 1];
			CharSequence words = last.getCharSequence("text");
			said = words == null ? null : words.toString();
			Person it = last.getParcelable("sender_person");
			CharSequence sender = last.getCharSequence("sender");
			// A newest message with no sender at all is dropped outright.
			if (it == null && sender == null) return;
			// A number from a tel: URI is preferred; otherwise the sender's name.
			from = number(it == null ? null : it.getUri());
			if (from == null)
				{
				CharSequence name = it != null && it.getName() != null ? it.getName() : sender;
				from = name == null ? null : name.toString();
				}
			}

		// Also used when the newest message has no words; then the sender becomes the title.
		if (said == null)
			{
			// Otherwise the title and text of the plain form.
			CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence words = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
			if (words == null) words = extras.getCharSequence(Notification.EXTRA_TEXT);
			from = title == null ? null : title.toString();
			said = words == null ? null : words.toString();
			}

		if (from != null && said != null) Inbox.arrived(this, "messages", from, said);
		}
}
