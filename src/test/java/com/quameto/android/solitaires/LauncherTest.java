package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @After public void tearDown() { Harness.stop(); }

    Startup start() throws Exception {
        Startup app = Robolectric.buildActivity(Startup.class).setup().get();
        Harness.waitFor(() -> Startup.games != null && app.findViewById(R.id.play) != null);
        return app;
    }

    @Test
    public void offlineListsTheBundledGamesWithTheirButtons() throws Exception {
        Harness.serverDown();
        Harness.deviceId("5f3a9c0e7b214d68");
        Startup app = start();
        assertEquals(21, ((ListView) app.findViewById(R.id.list)).getAdapter().getCount());
        Button play = (Button) app.findViewById(R.id.play);
        app.selectGame(0);
        assertEquals("All in a Row", Startup.games.get(0).title);
        assertEquals("BUY", play.getText());
        app.selectGame(9);
        assertEquals("Klondike", Startup.games.get(9).title);
        assertEquals("GET", play.getText());
        assertTrue(app.getTitle().toString().endsWith(": Klondike"));
    }
}
