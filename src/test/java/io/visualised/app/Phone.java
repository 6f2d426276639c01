/*
 * Launches MainActivity under Robolectric with an Intent built from the open system property, lets
 * the main looper run, then reports what is visible and renders it. The decor view's texts are
 * printed and drawn into an ARGB bitmap. If the latest dialog is still showing, its title, message
 * and visible buttons are printed, and the dialog is drawn centred over a dimmed copy of the
 * screen. Any latest toast text is printed, and the bitmap is written as a PNG to
 * target/phone.png, whose folder must already exist.
 */
package io.visualised.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part: starts MainActivity as Android would, with the Intent named by -Dopen (nothing for
 * the launcher, a uri to view, or a local .html file sent to it), then prints what the screen shows and
 * draws it to target/phone.png. It taps nothing. Run by the command in the README, not by plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test public void start() throws Exception {
        // An empty default keeps the launcher intent built on the next line.
        String given = System.getProperty("open", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A path ending in .html is sent as a stream extra with an absolute file uri, so a
        // relative path resolves against the working directory; any other non-empty value is
        // parsed as a uri to view.
        if (given.endsWith(".html"))
            intent = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(given).getAbsoluteFile()));
        else if (!given.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given));
        // setClass makes the intent explicit whichever action was chosen, so MainActivity receives
        // it directly.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent)
            .create().start().resume().visible().get();
        // Idling runs the work posted during start-up before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== The screen\n" + Helper.texts(screen));
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        screen.draw(canvas);
        // Only the latest dialog is examined, and it must be an AlertDialog for the casts below to
        // succeed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== A dialog\n" + shadowOf((AlertDialog) dialog).getTitle() + "\n"
                + shadowOf((AlertDialog) dialog).getMessage());
            // Negative is checked before positive, and each button is printed only if it exists
            // and is visible.
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE)
                    System.out.println("[" + button.getText() + "]");
            }
            View box = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // For a 1080 by 1920 screen and a 900 by 600 box, drawing starts at (90, 660), so the
            // box sits centred over the dimmed screen.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== A toast\n" + ShadowToast.getTextOfLatestToast());
        // PNG is lossless, so the quality of 100 has no effect, and try-with-resources closes the
        // file.
        try (FileOutputStream png = new FileOutputStream("target/phone.png")) {
            drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== Drawn in target/phone.png");
    }
}
