package io.visualised.app;

import static io.visualised.app.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Set afresh by page() before each test.
     */
    private Application app;
    private MainActivity activity;
    private Device device;

    /**
     * The device is read after the address is opened, from the WebView that Helper.device finds in
     * the activity's view tree.
     */
    @Before public void page() {
        app = RuntimeEnvironment.getApplication();
        activity = start();
        open(activity, "127.0.0.1:9");
        device = device(activity);
    }

    /**
     * Idles the main looper first, then returns the last script evaluated in the WebView;
     * String.valueOf turns "no script yet" into the text "null".
     */
    private String told() {
        return Helper.told(activity);
    }

    /**
     * The notification the shadowed NotificationManager holds under that id, or null when none was
     * posted with it.
     */
    private Notification notice(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    // Job 15
    @Test public void background() {
        // Background mode raises a permission prompt; declining it still leaves a service start
        // queued, which the next line takes.
        device.background(true);
        answer(activity, false);
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test builds Running from the queued
        // intent and calls create and startCommand (flags 0, start id 1) to bring it to the
        // foreground.
        Running running = Robolectric.buildService(Running.class, service).create().startCommand(0, 1).get();
        // The foreground notification's title names the address opened in page().
        assertEquals("127.0.0.1:9 is running",
            shadowOf(running).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // A wake lock is held while the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // After a restart.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast's receiver runs once the looper idles; the test expects it to
        // relaunch MainActivity and post notification 9003.
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Visualised stopped when the phone restarted", notice(9003).extras.getString(Notification.EXTRA_TITLE));

        // Turning background off is expected to stop the Running service, not leave it in the
        // foreground.
        device.background(false);
        idle();
        assertEquals(Running.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Job 16
    @Test public void screen() {
        // Brightness is a percentage mapped to the window's 0..1 scale: 50 gives 0.5.
        device.brightness(50);
        device.keepAwake(true);
        // The window is read only after idle(), so these changes are expected to reach it through
        // the main looper.
        idle();
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 0 is not passed through as is: the window gets 0.01 rather than fully dark.
        device.brightness(0);
        device.keepAwake(false);
        idle();
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts a fetch and waits, through Helper.told, until the page has been told a script of kind
     * fetch:<tag>; the tag keeps each call's answer apart from the others.
     */
    private String fetched(String tag, String url, String body) {
        device.fetch(tag, url, body);
        return Helper.told(activity, "fetch:" + tag);
    }

    // Job 17, and its errors.
    @Test public void fetch() throws Exception {
        // Every request's body is read in full first. /big answers (2 << 20) + 1 = 2,097,153
        // bytes, one over 2 MiB; /gone answers 404; any other path echoes the method, the
        // Content-Type header and the body, so each assertion can see how the request was sent.
        HttpServer server = serve(x -> {
            String sent = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            if (x.getRequestURI().getPath().equals("/big"))
                reply(x, 200, "text/plain", "x".repeat((2 << 20) + 1));
            else
                reply(x, x.getRequestURI().getPath().equals("/gone") ? 404 : 200, "text/plain",
                    x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + sent);
        });
        String at = "http://" + where(server);
        // A null body gives a GET with no Content-Type: getFirst returns null, which the echo
        // prints as "null", followed by the empty body.
        assertEquals(tell("fetch:a", "GET null ", ""), fetched("a", at + "/", null));
        // A JSON body goes as a POST typed application/json; the plain "hi" below goes as
        // text/plain with a UTF-8 charset.
        assertEquals(tell("fetch:b", "POST application/json {\"n\":1}", ""), fetched("b", at + "/", "{\"n\":1}"));
        assertEquals(tell("fetch:c", "POST text/plain; charset=utf-8 hi", ""), fetched("c", at + "/", "hi"));
        // An empty body is sent like null. On a 404 the page still gets the body as its value,
        // with the status given in the message.
        assertEquals(tell("fetch:d", "GET null ", "The server said 404."), fetched("d", at + "/gone", ""));
        // Over the size limit, the value is empty and only the message is given.
        assertEquals(tell("fetch:e", "", "The answer was over 2 MB."), fetched("e", at + "/big", null));
        // Schemes other than http and https are refused with a message of their own.
        assertEquals(tell("fetch:f", "", "Only http:// and https:// addresses can be fetched."),
            fetched("f", "file:///etc/hosts", null));
        server.stop(0);
        // With the server stopped the fetch fails with a message that depends on the platform, so
        // the pattern only asks for an empty value and some non-empty message at the end of the
        // script.
        assertTrue(fetched("g", at + "/", null).matches(".*\"fetch:g\",\"\",\".+\"\\)"));
    }

    /** The phone's back camera, with a flash. */
    private CameraManager backCamera() {
        // Registers camera "0" in the shadowed CameraManager with a flash unit and a back-facing
        // lens, and returns that manager so tests can read its torch mode.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", back);
        return cameras;
    }

    // Job 18: the torch, and a flash pattern's steps and report.
    @Test public void flashAndTorch() {
        CameraManager cameras = backCamera();
        device.torch(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Synchronized, since the torch callback may add to it from another thread while the test
        // waits.
        List<Boolean> steps = java.util.Collections.synchronizedList(new ArrayList<>());
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override public void onTorchModeChanged(String id, boolean on) { steps.add(on); }
        }, null);
        // The callback records each torch change from here on; the test expects on, off, on, off
        // and the torch off at the end. The "x" entry does not turn the report into an error.
        device.flash("40,x,30,40");
        // Waiting for the "flash" report means the torch checks below run after the pattern has
        // finished.
        assertEquals(tell("flash", "", ""), Helper.told(activity, "flash"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(List.of(true, false, true, false), steps);
    }

    // Job 19
    @Test public void info() throws Exception {
        // info() hands back JSON text directly, so no idling is needed before parsing it.
        JSONObject info = new JSONObject(device.info());
        assertEquals("android-app", info.getString("platform"));
        assertEquals("1.0", info.getString("version"));
        assertEquals("15", info.getString("android"));
        // battery and online are only checked to be present, not for their values.
        assertTrue(info.has("battery") && info.has("online"));
    }

    // Job 20
    @Test public void listen() {
        // The recogniser is started for a result once the looper idles; the test then answers it
        // in the recogniser's place.
        device.listen("Say a colour");
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("Say a colour", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // The first entry of EXTRA_RESULTS, "blue", becomes the value told to the page.
        shadowOf(activity).receiveResult(asked, MainActivity.RESULT_OK, new Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("blue"))));
        assertEquals(tell("listen", "blue", ""), told());
        // An empty prompt still starts the recogniser; a cancelled answer with no data gives an
        // empty value and "Nothing was heard."
        device.listen("");
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            MainActivity.RESULT_CANCELED, null);
        assertEquals(tell("listen", "", "Nothing was heard."), told());
    }

    // Job 21
    @Test public void noticesAndToasts() {
        // With the prompt declined, notify falls back to a toast joining title and text as "Hi:
        // There".
        device.notify("Hi", "There");
        answer(activity, false);
        assertEquals("Hi: There", ShadowToast.getTextOfLatestToast());
        device.toast("Plain");
        idle();
        assertEquals("Plain", ShadowToast.getTextOfLatestToast());
        // The prompt is raised again on the next notify; once granted, a real notification carries
        // the title and the text.
        device.notify("Hi", "There");
        answer(activity, true);
        // get(0) relies on no notification having been posted earlier in this test.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    // Job 22
    @Test public void openElsewhere() {
        // A tel: address is handed to another app as the started intent's data.
        device.open("tel:123");
        idle();
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        // A file: address and a null one start nothing, so no activity is queued after both.
        device.open("file:///etc/hosts");
        device.open(null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 23
    @Test public void pressure() {
        // With no barometer the reading is an empty string.
        assertEquals("", device.pressure());
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        // A barometer that is present but has not yet reported still gives an empty string.
        assertEquals("", device.pressure());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(barometer).setValues(new float[] {1013.256f}).build());
        // The value 1013.256 is given with two decimals, rounded to 1013.26.
        assertEquals("1013.26", device.pressure());
    }

    // Job 24
    @Test public void readCode() {
        // Draws the matrix as a grey frame, one byte per pixel: 255 is light and 0 dark, each cell
        // is scale = 3 pixels square, and a border of four light cells surrounds it. For a 21-cell
        // matrix, size = (21 + 8) * 3 = 87, and pixel (13, 13) maps to cell row = col = 13 / 3 - 4
        // = 0.
        boolean[][] code = Qr.matrix("read me");
        int scale = 3, size = (code.length + 8) * scale;
        byte[] frame = new byte[size * size];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int row = y / scale - 4, col = x / scale - 4;
                if (row >= 0 && col >= 0 && row < code.length && col < code.length && code[row][col])
                    frame[y * size + x] = 0;
            }
        assertEquals("read me", device.readCode(Base64.encodeToString(frame, Base64.DEFAULT), size, size));
        // A height that does not match the frame's length (size by size + 1 needs size more bytes)
        // gives an empty result.
        assertEquals("", device.readCode(Base64.encodeToString(frame, Base64.DEFAULT), size, size + 1));
        // An all-light frame holds nothing to read and also gives an empty string.
        Arrays.fill(frame, (byte) 255);
        assertEquals("", device.readCode(Base64.encodeToString(frame, Base64.DEFAULT), size, size));
    }

    // Job 26, its names and data URLs.
    @Test public void saveFile() {
        // The shadowed resolver writes only to registered streams; the first insert is expected to
        // get id 1 and the second id 2, so the PNG lands in png and the text in text.
        ShadowContentResolver files = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
        files.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), png);
        files.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), text);
        // The slash in the name becomes an underscore, and the base64 payload is written out as
        // raw bytes.
        assertEquals("a_b.png", device.saveFile("a/b.png", "data:image/png;base64,AAEC"));
        assertArrayEquals(new byte[] {0, 1, 2}, png.toByteArray());
        ContentValues row = files.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        // Files go under Download/Visualised, with the MIME type taken from the data URL.
        assertEquals("Download/Visualised", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        idle();
        // The toast is read after idle(), as it reaches the screen through the main looper.
        assertEquals("a_b.png is in Downloads, in Visualised.", ShadowToast.getTextOfLatestToast());
        // A blank name falls back to file.txt, and a data URL without base64 is typed text/plain;
        // its stream receives the whole string "data:,plain" as given.
        assertEquals("file.txt", device.saveFile(" ", "data:,plain"));
        assertEquals("data:,plain", text.toString());
        assertEquals("text/plain", files.getInsertStatements().get(1).getContentValues()
            .getAsString(MediaStore.Downloads.MIME_TYPE));
    }

    // Job 27
    @Test public void share() {
        // The chooser carries the subject as its title and wraps the send intent, which holds both
        // text and subject.
        device.share("words", "Subject");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Subject", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("words", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // Job 30: the engine's part is to call its init listener.
    @Test public void speak() {
        // The engine is created on the first speak; the text is only expected to be spoken once
        // its init listener reports SUCCESS.
        device.speak("Hello");
        idle();
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", shadowOf(voice).getLastSpokenText());
        // The second call reuses the same engine: both texts are in that one instance's list.
        device.speak("Again");
        idle();
        assertEquals(List.of("Hello", "Again"), shadowOf(voice).getSpokenTextList());
    }

    // Job 31
    @Test public void vibrate() {
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(true);
        // 9000 ms is capped: the vibrator runs for 5000.
        device.vibrate(9000);
        assertEquals(5000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    // Job 32: the devices, the chain of asks, the Places receiver's log and notice.
    @Test public void bluetooth() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // A bonded device named Car is the only one the adapter reports.
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(Set.of(car));
        device.bluetoothDevices();
        // Listing raises a prompt; once it is granted, each bonded device is told with its name,
        // address and a watched flag, false until it is watched.
        answer(activity, true);
        assertEquals(tell("bluetooth", "[{\"name\":\"Car\",\"address\":\"00:11:22:33:44:55\",\"watched\":false}]", ""),
            told());
        // Watching takes two granted prompts, then a "One more thing" dialog, then a third granted
        // prompt, in that order; only then is the page told "watching".
        device.bluetoothWatch("00:11:22:33:44:55", true);
        idle();
        answer(activity, true);
        answer(activity, true);
        assertEquals("One more thing", shadowOf(dialog()).getTitle());
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        answer(activity, true);
        assertEquals(tell("watching", "watching", ""), told());

        LocationManager places = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // A fresh GPS fix is set as the last known location, for the disconnect to record.
        shadowOf(places).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // Eight seconds of main-looper time are run, so delayed work started by the receiver
        // finishes before the log is read.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        // The first log entry is the disconnect, with the fix's latitude, and notification 9100
        // names the device.
        JSONObject noted = new JSONArray(device.bluetoothLog()).getJSONObject(0);
        assertEquals("disconnected", noted.getString("what"));
        assertEquals(51.5, noted.getDouble("latitude"), 0);
        assertEquals("Noted where you left Car", notice(9100).extras.getString(Notification.EXTRA_TITLE));

        // The log keeps the newest 50.
        for (int i = 0; i < 50; i++)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        idle();
        JSONArray log = new JSONArray(device.bluetoothLog());
        // One disconnect and fifty connects make 51 entries, so a length of 50 shows that one was
        // dropped; the last entry is a connect.
        assertEquals(50, log.length());
        assertEquals("connected", log.getJSONObject(49).getString("what"));
    }

    // Job 34, and the shell refusing what only an app of its own may do.
    @Test public void backResets() {
        // Torch, brightness and keep-awake are all set, so that Back can be seen to undo each of
        // them.
        CameraManager cameras = backCamera();
        device.torch(true);
        device.brightness(80);
        device.keepAwake(true);
        idle();
        activity.onBackPressed();
        idle();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // -1 is the window's value for no brightness override, so the system setting applies
        // again.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void shellRefuses() {
        // The calls below still go through the device read in page().
        open(activity, "127.0.0.1:9");
        // Each refusal's message ends with this sentence, with %s filled by the verb for that
        // feature.
        String only = " can only be %s by an app exported on its own (vml apk).";
        // Each call's kind carries its tag, as contacts:1, and the value is empty.
        device.readContacts("1");
        assertEquals(tell("contacts:1", "", "The address book" + String.format(only, "read")), told());
        device.saveContact("2", "Ann", "0123456", "");
        assertEquals(tell("contact:2", "", "The address book" + String.format(only, "changed")), told());
        device.lookupNames("3", "[]");
        assertEquals(tell("names:3", "", "Names" + String.format(only, "looked up")), told());
        device.lookupNumber("4", "Ann", "");
        assertEquals(tell("number:4", "", "Numbers" + String.format(only, "looked up")), told());
        device.smsSend("5", "0123456", "hi");
        assertEquals(tell("sms-sent:5", "", "Texts" + String.format(only, "sent and read")), told());
        // The watchers take no tag, so their kinds are the bare names sms and messages.
        device.smsWatch(true);
        assertEquals(tell("sms", "", "Texts" + String.format(only, "sent and read")), told());
        device.messagesWatch(true);
        assertEquals(tell("messages", "", "Messages" + String.format(only, "read")), told());
        // Pushes have a message of their own, not built from the shared sentence.
        device.pushWatch("{}");
        assertEquals(tell("push", "", "Pushes can only reach an app exported on its own (vml apk)."), told());
    }
}
