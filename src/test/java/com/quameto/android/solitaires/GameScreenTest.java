/*
 * Checks that a Klondike game screen started with a one-byte KlondikeGame.bin module shows an
 * "Error starting game" alert, deletes the module, sets SolitaireGame.prefix to "Klondike", and
 * finishes once the alert's neutral button is pressed.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Test
    public void gameScreenFailsToStartAndDeletesItsModule() throws Exception {
        File module = RuntimeEnvironment.getApplication().getFileStreamPath("KlondikeGame.bin");
        // Writes a single byte, so the module file exists when the activity starts; the test
        // expects starting from it to fail.
        try (FileOutputStream out = new FileOutputStream(module)) { out.write(1); }

        KlondikeActivity game = Robolectric.buildActivity(KlondikeActivity.class).setup().get();
        AlertDialog error = Harness.awaitAlert("Error starting game");

        assertFalse(module.exists());
        assertEquals("Klondike", SolitaireGame.prefix);
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The condition is already true, so waitFor only idles the main looper once, which lets
        // the click's work run before isFinishing is read.
        Harness.waitFor(() -> true);
        assertTrue(game.isFinishing());
    }
}
