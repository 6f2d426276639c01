/*
 * Drives MainActivity under the OwnApp runner, so the app is built from target/own.apk, and checks
 * what its page gets back for each device call. Most tests start the activity with page(), which
 * keeps its Device in the shared field; each device.* call is then answered through told(activity,
 * key), compared with tell(key, value, error). Contacts go through an in-memory SQLite provider
 * registered under ContactsContract.AUTHORITY. Texts use a shadowed SmsManager, chat messages go
 * through the Heard listener, and push goes through PushService.
 */
package io.visualised.app;

import static io.visualised.app.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(OwnApp.class)
public class OwnAppTest {
    /**
     * The origin the activity loads; only its root is served, and another file or another host
     * under the same domain gives 404.
     */
    private static final String OWN = "https://app.app.visualised.invalid/";

    // Job 13
    @Test public void runsItsAppAlone() throws Exception {
        MainActivity activity = start(null);
        // The SEND_SMS request is made at start, before any answer is given.
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains("android.permission.SEND_SMS"));
        // Even with the request answered false, the activity goes on to load OWN.
        answer(activity, false);
        assertEquals(OWN, web(activity).getLastLoadedUrl());
        // The container holding the view labelled Refresh is hidden.
        assertEquals(View.GONE, ((View) labelled(activity.getWindow().getDecorView(), "Refresh").getParent()).getVisibility());
        WebResourceResponse page = request(activity, OWN, Map.of());
        assertEquals(200, page.getStatusCode());
        assertTrue(read(page.getData()).contains("An app of its own"));
        assertEquals(404, request(activity, OWN + "other.js", Map.of()).getStatusCode());
        assertEquals(404, request(activity, "https://tally.app.visualised.invalid/", Map.of()).getStatusCode());
        // Back from this first page finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Must run before any device.* call, because the device field it sets is null until then.
     */
    private MainActivity page() {
        MainActivity activity = start();
        device = device(activity);
        return activity;
    }

    /**
     * Set per test by page() or directly in push(); that test builds its own controller so it can
     * destroy the activity later.
     */
    private Device device;

    /** The phone's address book, which Robolectric lacks: names and numbers, as ContactsContract reads them. */
    public static class Phonebook extends ContentProvider {
        /**
         * Values for the data.mimetype column: NAME rows give a raw contact its display name, and
         * PHONE rows hold its number in data1.
         */
        private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
        private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        private SQLiteDatabase book;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so the book starts empty for each provider
            // instance.
            book = SQLiteDatabase.create(null);
            book.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, account_type, account_name)");
            book.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype,"
                + " is_super_primary INTEGER DEFAULT 0, data1, data2 INTEGER, data3, data4, data5, data6)");
            // Each data row is joined to the NAME row of the same raw contact, so a contact with
            // no name row drops out of every query.
            book.execSQL("CREATE VIEW named AS SELECT d.*, n.data1 AS display_name FROM data d JOIN data n"
                + " ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + NAME + "'");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Copied into an ArrayList because Arrays.asList is fixed-size and the add(0, ...)
            // below would throw.
            List<String> given = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
            // A phone lookup ignores the caller's filter and matches numbers with spaces removed,
            // so "+44 7700 900123" finds a stored "+447700900123".
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                where = "replace(data1, ' ', '') = ?";
                given = new ArrayList<>(List.of(uri.getLastPathSegment().replace(" ", "")));
            }
            // Longer paths are limited to PHONE rows; PHONE goes first in the arguments because
            // its placeholder comes first in the filter.
            if (uri.getPathSegments().size() > 1) {
                where = "mimetype = ?" + (where == null ? "" : " AND " + where);
                given.add(0, PHONE);
            }
            return book.query("named", columns, where, given.toArray(new String[0]), null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Paths containing "raw" fill the raw table and all others the data table; the
            // returned URI ends in the new row id.
            return ContentUris.withAppendedId(uri, book.insert(uri.getPath().contains("raw") ? "raw" : "data", null, values));
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Every update goes to the data table, whatever the URI.
            return book.update("data", values, where, args);
        }

        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    // Job 25
    @Test public void contacts() {
        // Registered before the activity starts, so the activity's resolver reaches this provider.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        MainActivity activity = page();
        device.saveContact("1", "Ann", "+44 7700 900123", "");
        // The save queued above is answered only once the permission is granted.
        answer(activity, true);
        assertEquals(tell("contact:1", "Ann", ""), told(activity, "contact:1"));
        device.saveContact("2", "Bob", "020 7946 0000", "");
        told(activity, "contact:2");
        device.saveContact("3", "Bob", "07700 900456", "");
        told(activity, "contact:3");
        // The fourth argument names an existing contact, which is changed rather than added, so
        // the list below holds Ann B but no Ann.
        device.saveContact("4", "Ann B", "+447700900123", "Ann");
        assertEquals(tell("contact:4", "Ann B", ""), told(activity, "contact:4"));
        device.readContacts("5");
        // Numbers come back without spaces, and the two contacts both called Bob stay separate.
        assertEquals(tell("contacts:5", "[{\"name\":\"Ann B\",\"number\":\"+447700900123\",\"label\":\"mobile\"},"
            + "{\"name\":\"Bob\",\"number\":\"02079460000\",\"label\":\"mobile\"},"
            + "{\"name\":\"Bob\",\"number\":\"07700900456\",\"label\":\"mobile\"}]", ""), told(activity, "contacts:5"));
        device.lookupNames("6", "[\"+44 7700 900123\", \"123\"]");
        // Each asked number is a key, and a number with no match maps to an empty name.
        assertEquals(tell("names:6", "{\"+44 7700 900123\":\"Ann B\",\"123\":\"\"}", ""), told(activity, "names:6"));
        device.lookupNumber("7", "Bob", "7946 0000");
        // The number hint picks the Bob whose number contains 7946 0000.
        assertEquals(tell("number:7", "02079460000", ""), told(activity, "number:7"));
        device.lookupNumber("8", "Cy", "");
        assertEquals(tell("number:8", "", "No number for Cy on this phone."), told(activity, "number:8"));
        // A two-digit number is refused as no number at all.
        device.saveContact("9", "Dee", "12", "");
        assertEquals(tell("contact:9", "", "A new contact needs a number."), told(activity, "contact:9"));
        device.saveContact("10", "X", "", "Zed");
        assertEquals(tell("contact:10", "", "Nobody called Zed on this phone."), told(activity, "contact:10"));
    }

    /** A text arriving, as the phone's radio hands it over: "How are you?" from +31641600986. */
    private static Intent arriving() {
        // The first byte is below 0x80, so toByteArray returns exactly these bytes with no added
        // sign byte.
        byte[] pdu = new java.math.BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16)
            .toByteArray();
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", new Object[] {pdu});
    }

    /** The phone's part: a SIM that is the default for texts. */
    @Implements(SmsManager.class)
    public static class DefaultSim extends ShadowSmsManager {
        /**
         * A subscription id of 1 gives the app a default SIM for texts.
         */
        @Implementation protected int getSubscriptionId() { return 1; }
    }

    // Job 28: sending, with each part's result, and watching with Arriving and Inbox.
    @Test @Config(shadows = DefaultSim.class) public void texts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = page();
        device.smsSend("1", "12", "hi");
        // An invalid send is refused at once, before any permission answer.
        assertEquals(tell("sms-sent:1", "", "A text needs a number and something to say."), told(activity, "sms-sent:1"));
        // 200 characters is more than one text can carry, so it is sent in two parts.
        device.smsSend("2", "+44 7700 900123", "x".repeat(200));
        answer(activity, true);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(activity.getSystemService(SmsManager.class))
            .getLastSentMultipartTextMessageParams();
        assertEquals("+44 7700 900123", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        // One part succeeds and one fails; the failed part decides the reported result.
        sent.getSentIntents().get(0).send(app, MainActivity.RESULT_OK, null);
        sent.getSentIntents().get(1).send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        assertEquals(tell("sms-sent:2", "", "No signal."), told(activity, "sms-sent:2"));

        // A text that came before the watch waits for it; a repeat is dropped.
        app.sendBroadcast(arriving());
        app.sendBroadcast(arriving());
        idle();
        // Texts held for the page are a JSON array under the key waiting.
        SharedPreferences inbox = app.getSharedPreferences("inbox", 0);
        assertEquals(1, new org.json.JSONArray(inbox.getString("waiting", "")).length());
        device.smsWatch(true);
        // Granting the permission hands over the waiting text and empties the queue.
        answer(activity, true);
        assertEquals(tell("sms", "+31641600986", "How are you?"), told(activity, "sms"));
        assertEquals("[]", inbox.getString("waiting", ""));
        // With the watch on, a new text reaches the page directly.
        Inbox.arrived(app, "sms", "+31641600986", "Fine");
        assertEquals(tell("sms", "+31641600986", "Fine"), Helper.told(activity));
    }

    // Job 29
    @Test public void messages() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = page();
        device.messagesWatch(true);
        // Without notification access, the watch reports this and opens the listener settings.
        assertEquals(tell("messages", "", "To hear messages that come by chat (RCS), turn on notification access for this app."),
            told(activity, "messages"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(activity).getNextStartedActivity().getAction());
        Person ann = new Person.Builder().setName("Ann").setUri("tel:+44 7700 900123").build();
        Notification chat = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.stat_notify_chat)
            .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                .addMessage("Hi there", 1, ann)).build();
        Heard heard = Robolectric.buildService(Heard.class).create().get();
        heard.onNotificationPosted(new StatusBarNotification("com.google.android.apps.messaging", "", 1, null, 0, 0,
            chat, android.os.Process.myUserHandle(), null, 1));
        // The sender's tel URI comes back as a number with its spaces removed.
        assertEquals(tell("messages", "+447700900123", "Hi there"), Helper.told(activity));
    }

    // Job 33, over the real Firebase packages, with no Google Play services here.
    @Test public void push() {
        // Firebase's own calls to its servers go to a closed port on this machine.
        for (String scheme : new String[] {"http", "https"}) {
            // Port 9 on this machine is closed, so Firebase's token request fails instead of
            // reaching the network.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = phone.get();
        answer(activity, false);
        device = device(activity);
        device.pushWatch("not json");
        assertEquals(tell("push", "", "OnPush needs the Firebase values as JSON: project, app, key and sender."),
            told(activity, "push"));
        device.pushWatch("{\"app\":\"1:1:android:1\"}");
        assertEquals(tell("push", "", "OnPush needs all four Firebase values: project, app, key and sender."), told(activity, "push"));
        device.pushWatch("{\"app\":\"1:123:android:abc\",\"project\":\"tally\",\"key\":\"AIzaSyTestKey\",\"sender\":\"123\"}");
        // The token request fails asynchronously, so the test waits for its message.
        until(() -> Helper.told(activity).contains("push token"));
        assertTrue(Helper.told(activity).startsWith("window.vmlFromPhone&&window.vmlFromPhone(\"push\",\"\",\"This phone couldn't get a push token"));

        Bundle push = new Bundle();
        push.putString("title", "Score");
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push));
        // The push data comes back as a JSON object under message.
        assertEquals(tell("push", "message", "{\"title\":\"Score\"}"), Helper.told(activity));
        // With the app gone nothing is handed over, and the push shows as a notice.
        phone.pause().stop().destroy();
        service.onMessageReceived(new RemoteMessage(push));
        Notification notice = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9002);
        assertEquals("Score", notice.extras.getString(Notification.EXTRA_TITLE));
    }
}
