package io.visualised.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages that have arrived: handed straight to the activity on screen when
 * it's listening for their kind, otherwise kept until asked for. Repeats of
 * the same words within a short time are dropped.
 */
final class Inbox
{
	private Inbox() {}


	/** The most messages kept waiting, and the most remembered for spotting repeats. */
	private static final int KEEP = 50;


	/**
	 * Whether the activity on screen wants messages from other apps, or texts; set from outside
	 * this class.
	 */
	static volatile boolean messages;
	static volatile boolean texts;

	private static final ArrayDeque<String[]> recent = new ArrayDeque<String[]>();
	/** How long, in ms, the same words count as a repeat. */
	private static final long SAME = 3 * 60 * 1000;


/**
 * A message that has arrived — shown now if the activity is listening for its
 * kind, otherwise kept waiting.
 *
 * @param context any context of this app
 * @param how its kind: "sms" or "messages"
 * @param from who it's from, as told by the phone
 * @param said everything it says
 */
public static synchronized void arrived(Context context, String how, String from, String said)
	{
	// Empty words and repeats are dropped before anything else, so a repeat is never shown or
	// kept.
	if (said == null || said.trim().isEmpty() || seen(said)) return;
	MainActivity open = MainActivity.onScreen;
	// Handed straight over, and not kept, when the activity is listening for this kind.
	if (open != null && ("sms".equals(how) ? texts : messages)) {open.tell(how, from, said); return;}
	SharedPreferences into = kept(context);
	JSONArray waiting = waiting(into);
	try {waiting.put(new JSONObject().put("kind", how).put("from", from).put("text", said)
		.put("at", System.currentTimeMillis()));} catch(JSONException e) {return;}
	// Only the newest KEEP are kept.
	while (waiting.length() > KEEP) waiting.remove(0);
	into.edit().putString("waiting", waiting.toString()).apply();
	}


/**
 * Hand the waiting messages of one kind to the activity, keeping the rest.
 *
 * @param one the activity to tell them to
 * @param how the kind to hand over
 */
public static synchronized void flush(MainActivity one, String how)
	{
	SharedPreferences into = kept(one);
	JSONArray waiting = waiting(into);
	JSONArray keep = new JSONArray();
	for(int n = 0; n < waiting.length(); n++)
		{
		JSONObject each = waiting.optJSONObject(n);
		if (each == null) continue;
		if (how.equals(each.optString("kind"))) one.tell(how, each.optString("from"), each.optString("text"));
		else keep.put(each);
		}
	// Messages of other kinds stay waiting, and unreadable entries are dropped.
	into.edit().putString("waiting", keep.toString()).apply();
	}


/**
 * Whether the same words arrived within the last SAME ms; if not, they're
 * remembered.
 *
 * @param text the words
 * @return true if this is a repeat
 */
private static boolean seen(String text)
	{
	long now = System.currentTimeMillis();
	String content = text.trim();
	for(Iterator<String[]> it = recent.iterator(); it.hasNext(); )
		{
		String[] old = it.next();
		// Stale entries are cleared as they're passed, though the scan stops at the first match.
		if (now - Long.parseLong(old[1]) > SAME) {it.remove(); continue;}
		if (old[0].equals(content)) return true;
		}
	recent.add(new String[]{content, String.valueOf(now)});
	while (recent.size() > KEEP) recent.removeFirst();
	return false;
	}


	private static SharedPreferences kept(Context context)
		{
		return context.getApplicationContext().getSharedPreferences("inbox", Context.MODE_PRIVATE);
		}


	private static JSONArray waiting(SharedPreferences into)
		{
		// A stored list that can't be read counts as empty and is overwritten at the next save.
		try {return new JSONArray(into.getString("waiting", "[]"));}
		catch(JSONException e) {return new JSONArray();}
		}
}
