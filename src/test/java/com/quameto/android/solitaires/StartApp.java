package com.quameto.android.solitaires;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): the host's part only. A device with an ANDROID_ID, the updates
 * stand-in up (newest version from -Dnewest), Startup started and left to settle; then what the
 * screen shows is printed and the window is written to target/startup.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Reads the system property newest and falls back to 2 when it is absent.
        Harness.serverUp(Integer.getInteger("newest", 2));
        Harness.deviceId("5f3a9c0e7b214d68");
        Startup app = Harness.start();
        Thread.sleep(500);
        Harness.waitFor(() -> true);

        System.out.println("== Title: " + app.getTitle());
        ListView list = (ListView) app.findViewById(R.id.list);
        System.out.println("== Games listed: " + list.getAdapter().getCount());
        // Installed wins over available, so an entry with both flags shows as installed, and one
        // with neither shows as paid.
        for (Startup.GameInfo g : Startup.games)
            System.out.println("   " + g.title + (g.installed ? " [installed]" : g.available ? " [free]" : " [paid]"));
        System.out.println("== Play button: " + ((Button) app.findViewById(R.id.play)).getText());
        // The shown-dialogs list also keeps dismissed dialogs, so only those still showing are
        // printed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog)
                System.out.println("== Dialog: " + shadowOf((AlertDialog) d).getMessage());

        View root = app.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the decor view has zero width or
        // height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, or this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/startup.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen written to target/startup.png");
        Harness.stop();
    }
}
