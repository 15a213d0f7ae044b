/*
 * Tests the screens reached from the launcher's menu and from a game's options: the about and help
 * pages, the high score table, the per-game preference screen, the card back grid, the background
 * settings and the colour picker. setUp builds a KlondikeActivity first because these screens
 * depend on the screenScale and prefix it sets. That is why the colour is stored under
 * KlondikebackGroundColor even when no PREFIX extra is passed. Tests seed or read the default
 * SharedPreferences through prefs and check started activities through Robolectric's activity
 * shadow. Native graphics mode lets the grid and background tests decode, compress and measure
 * real bitmaps.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Screens opened from the launcher's menu and from a game's Options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionScreensTest {
    /**
     * The app's default preferences, where these screens keep scores, flags and colours.
     */
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        Startup.games = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // a running game opens these screens: its onCreate sets screenScale and prefix first
        Robolectric.buildActivity(KlondikeActivity.class).setup();
        // Idles the main looper once, so work posted by the game's start has run before a test
        // begins.
        Harness.waitFor(() -> true);
    }

    /**
     * Builds the intent a game's options would send: the prefix, whether card backs can be chosen,
     * a 60 by 80 card size, and the card back sheet drawable.
     */
    static Intent options(String prefix, boolean backs) {
        return new Intent(RuntimeEnvironment.getApplication(), Preferences.class)
            .putExtra("PREFIX", prefix).putExtra("BACKS_PRESENT", backs)
            .putExtra("CARD_WIDTH", 60).putExtra("CARD_HEIGHT", 80).putExtra("CARDSET", R.drawable.back);
    }

    /**
     * Returns the WebViewClient that the activity set on its R.id.view web view; the tests call it
     * to see which URLs the activity takes over.
     */
    static WebViewClient client(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.view)).getWebViewClient();
    }

    @Test
    public void aboutShowsTheStartupPageAndFollowsItsLinks() throws Exception {
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
        WebView view = (WebView) about.findViewById(R.id.view);
        // About loads startup.htm from assets.
        assertEquals("file:///android_asset/startup.htm", shadowOf(view).getLastLoadedUrl());
        String page = new String(about.getAssets().open("startup.htm").readAllBytes());
        for (String link : new String[] { "quameto", "home", "devel", "rules", "play" })
            assertTrue(link, page.contains("\"http://x/" + link + "\""));

        // The devel link opens a browser view on the development page.
        assertTrue(client(about).shouldOverrideUrlLoading(view, "http://x/devel"));
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example/software-development/", web.getDataString());
        // The rules link starts Help.
        assertTrue(client(about).shouldOverrideUrlLoading(view, "http://x/rules"));
        assertEquals(Help.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // An outside URL returns false, which leaves it to the web view, and the screen stays
        // open.
        assertFalse(client(about).shouldOverrideUrlLoading(view, "http://other.example/"));
        assertFalse(about.isFinishing());
        // The play link closes the about screen.
        assertTrue(client(about).shouldOverrideUrlLoading(view, "http://x/play"));
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpShowsTheRulesPageAndOpensOutsideLinksInTheBrowser() throws Exception {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        WebView view = (WebView) help.findViewById(R.id.view);
        // Help loads index.htm from assets.
        assertEquals("file:///android_asset/index.htm", shadowOf(view).getLastLoadedUrl());
        String page = new String(help.getAssets().open("index.htm").readAllBytes());
        assertTrue(page.contains("http://www.solitairemaker.example/"));
        // An http link is handed to the browser with the same URL.
        assertTrue(client(help).shouldOverrideUrlLoading(view, "http://www.solitairemaker.example/rules.htm"));
        assertEquals("http://www.solitairemaker.example/rules.htm", shadowOf(help).getNextStartedActivity().getDataString());
        // Another asset page returns false and stays in the web view.
        assertFalse(client(help).shouldOverrideUrlLoading(view, "file:///android_asset/other.htm"));
    }

    @Test
    public void highScoresListTheStoredScoresByEachGamesMethod() throws Exception {
        // Starting the launcher offline fills Startup.games before the table is built.
        Harness.offline();
        // as checkWin stores them: prefix + "HiScore" + Standard|Vegas + "By" + dealBy + "Timed"?
        prefs.edit().putInt("KlondikeHiScoreVegasBy3Timed", 52).putInt("KlondikeHiScoreStandardBy1", 640)
            .putInt("FreeCellHiScoreStandardBy1Timed", 900)
            .putInt("FreeCellHiScoreStandardBy2", 77).commit();   // not read for HiScoreCommon
        // Builds the high score table from the scores seeded just above.
        HighScoreTable table = Robolectric.buildActivity(HighScoreTable.class).setup().get();
        TableLayout content = (TableLayout) table.findViewById(R.id.tableContent);
        StringBuilder rows = new StringBuilder();
        // Joins each row's cell texts with bars and ends each row with a newline.
        for (int i = 0; i < content.getChildCount(); i++) {
            TableRow row = (TableRow) content.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                rows.append(((TextView) row.getChildAt(j)).getText()).append('|');
            rows.append('\n');
        }
        // Each game has one row per stored score, with the game name only in the first row,
        // followed by a one-cell empty row that reads as a lone bar. FreeCell's By2 score is
        // absent, and Klondike lists its By1 standard score before its By3 Vegas timed score.
        assertEquals("FreeCell|900|(Timed)|\n|\n"
                     + "Klondike|640|Deal by: 1 |\n|52|Deal by: 3, Vegas (Timed)|\n|\n", rows.toString());
        assertFalse(table.isFinishing());
    }

    @Test
    public void highScoresWithNoneToastAndClose() throws Exception {
        Harness.offline();
        HighScoreTable table = Robolectric.buildActivity(HighScoreTable.class).setup().get();
        // With no scores stored, the table shows a toast and finishes at once.
        assertEquals("Heh, still no high scores recorded :(", ShadowToast.getTextOfLatestToast());
        assertTrue(table.isFinishing());
    }

    @Test
    public void preferencesKeepOnlyThisGamesSettingsUnderItsPrefix() throws Exception {
        // Klondike with backs present keeps its prefixed keys and shared keys such as
        // automationType and cardsBack; the dependencies name the prefixed keys.
        Preferences klondike = Robolectric.buildActivity(Preferences.class, options("Klondike", true)).setup().get();
        assertNotNull(klondike.findPreference("KlondiketimedGame"));
        assertEquals("KlondiketimedGame", klondike.findPreference("KlondikemaxTime").getDependency());
        assertEquals("KlondikescoringOn", klondike.findPreference("KlondikescoringVegas").getDependency());
        assertNotNull(klondike.findPreference("KlondikedealBy"));
        assertNotNull(klondike.findPreference("automationType"));
        assertNotNull(klondike.findPreference("cardsBack"));
        // The __all and _ forms and other games' keys are absent.
        assertNull(klondike.findPreference("__alltimedGame"));
        assertNull(klondike.findPreference("_KlondikedealBy"));
        assertNull(klondike.findPreference("SpiderettedealBy"));
        assertNull(klondike.findPreference("GladiatordealBy"));

        // Spiderette without backs has its own dealBy but no cardsBack entry.
        Preferences spiderette = Robolectric.buildActivity(Preferences.class, options("Spiderette", false)).setup().get();
        assertNotNull(spiderette.findPreference("SpiderettedealBy"));
        assertNull(spiderette.findPreference("KlondikedealBy"));
        assertNull(spiderette.findPreference("SpideretteScoringVegas"));
        assertNull(spiderette.findPreference("cardsBack"));
    }

    @Test
    public void preferencesResetStatsAndOpenCardBackAndBackground() throws Exception {
        // One Klondike score and one Yukon score are seeded, so the test can see that reset clears
        // only keys of the current prefix.
        prefs.edit().putInt("KlondikeHiScoreStandardBy3Timed", 700).putInt("YukonHiScoreStandardBy1", 5).commit();
        Preferences p = Robolectric.buildActivity(Preferences.class, options("Klondike", true)).setup().get();
        // Resetting stats also shows a confirmation toast.
        p.findPreference("resetStats").performClick(p.getPreferenceScreen());
        assertFalse(prefs.contains("KlondikeHiScoreStandardBy3Timed"));
        assertTrue(prefs.contains("YukonHiScoreStandardBy1"));
        assertEquals("All game statistics has been reset", ShadowToast.getTextOfLatestToast());

        // cardsBack opens Grid with the same prefix and card sheet.
        p.findPreference("cardsBack").performClick(p.getPreferenceScreen());
        Intent grid = shadowOf(p).getNextStartedActivity();
        assertEquals(Grid.class.getName(), grid.getComponent().getClassName());
        assertEquals("Klondike", grid.getStringExtra("PREFIX"));
        assertEquals(R.drawable.back, grid.getIntExtra("CARDSET", 0));

        // background opens BackgroundSettings.
        p.findPreference("background").performClick(p.getPreferenceScreen());
        assertEquals(BackgroundSettings.class.getName(),
                     shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridShowsTheCardBacksAndStoresThePick() throws Exception {
        // Grid receives the options intent with only its target class changed.
        Intent in = options("Klondike", true).setClass(RuntimeEnvironment.getApplication(), Grid.class);
        Grid grid = Robolectric.buildActivity(Grid.class, in).setup().get();
        GridView view = (GridView) grid.findViewById(R.id.grid);
        Bitmap sheet = BitmapFactory.decodeResource(grid.getResources(), R.drawable.back);
        // There is one cell per card back: the sheet width divided by the 60-pixel CARD_WIDTH, so
        // a 600-pixel sheet would give 10 cells.
        assertEquals(sheet.getWidth() / 60, view.getAdapter().getCount());
        assertTrue(view.getAdapter().getCount() >= 6);
        // Clicking cell 5 stores 5 under KlondikebackIndex and closes the grid.
        view.performItemClick(view.getAdapter().getView(5, null, view), 5, 5);
        assertEquals(5, prefs.getInt("KlondikebackIndex", -1));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void backgroundOnOffAndCustomPicture() throws Exception {
        BackgroundSettings on = Robolectric.buildActivity(BackgroundSettings.class).setup().get();
        // backgroundOn sets the flag to true and closes the screen.
        on.onPreferenceTreeClick(on.getPreferenceScreen(), on.findPreference("backgroundOn"));
        assertTrue(prefs.getBoolean("backgroundOn", false));
        assertTrue(on.isFinishing());

        BackgroundSettings off = Robolectric.buildActivity(BackgroundSettings.class).setup().get();
        // backgroundOff sets the flag to false and opens the colour picker.
        off.onPreferenceTreeClick(off.getPreferenceScreen(), off.findPreference("backgroundOff"));
        assertFalse(prefs.getBoolean("backgroundOn", true));
        assertEquals(ColorPickerActivity.class.getName(),
                     shadowOf(off).getNextStartedActivity().getComponent().getClassName());

        BackgroundSettings custom = Robolectric.buildActivity(BackgroundSettings.class).setup().get();
        // backgroundCustom asks for an image from the media store.
        custom.onPreferenceTreeClick(custom.getPreferenceScreen(), custom.findPreference("backgroundCustom"));
        Intent pick = shadowOf(custom).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The screen stays disabled while the picture is awaited.
        assertFalse(custom.getPreferenceScreen().isEnabled());

        // Makes a 900 by 600 blue PNG to serve as the picked picture.
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/internal/images/media/7");
        // The shadow resolver serves the PNG bytes for this content URI, and the pick result hands
        // the URI back.
        shadowOf(custom.getContentResolver()).registerInputStreamSupplier(uri,
            () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result as if the user had chosen that picture.
        shadowOf(custom).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // waitFor idles the looper and polls until backgroundCustom is true.
        Harness.waitFor(() -> prefs.getBoolean("backgroundCustom", false));

        File saved = custom.getFileStreamPath("customBackground.png");
        Bitmap fitted = BitmapFactory.decodeStream(new java.io.FileInputStream(saved));
        android.util.DisplayMetrics dm = custom.getResources().getDisplayMetrics();
        // The saved customBackground.png is scaled to the display size, within one pixel either
        // way; the background is switched on and the screen becomes enabled again.
        assertEquals(dm.widthPixels, fitted.getWidth(), 1);
        assertEquals(dm.heightPixels, fitted.getHeight(), 1);
        assertTrue(prefs.getBoolean("backgroundOn", false));
        Harness.waitFor(() -> custom.getPreferenceScreen().isEnabled());
    }

    /**
     * Sends one touch event at view-local x and y, with equal down and event times and no meta
     * state.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void colorPickerSetsHueAndBrightnessAndStoresOnOk() throws Exception {
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        View wheel = ((RelativeLayout) picker.findViewById(R.id.ring)).getChildAt(0);
        // half is half the wheel's measured width, so (half, half) is the centre and 2 * half - 10
        // is 10 pixels inside the right edge.
        int half = wheel.getMeasuredWidth() / 2;
        ((android.widget.SeekBar) picker.findViewById(R.id.seek)).setProgress(200);
        // the ring, right of the centre: hue red
        touch(wheel, MotionEvent.ACTION_DOWN, 2 * half - 10, half);
        touch(wheel, MotionEvent.ACTION_UP, 2 * half - 10, half);
        // Cancel after the tap stores no colour and closes the picker.
        picker.findViewById(R.id.cancel).performClick();
        assertFalse(prefs.contains("KlondikebackGroundColor"));
        assertTrue(picker.isFinishing());

        picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        wheel = ((RelativeLayout) picker.findViewById(R.id.ring)).getChildAt(0);
        ((android.widget.SeekBar) picker.findViewById(R.id.seek)).setProgress(200);
        touch(wheel, MotionEvent.ACTION_DOWN, 2 * half - 10, half);
        // OK after the same tap with the seek bar at 200 stores opaque red at level 200 under the
        // Klondike key, the prefix left by setUp's game.
        picker.findViewById(R.id.ok).performClick();
        assertEquals(Color.argb(255, 200, 0, 0), prefs.getInt("KlondikebackGroundColor", 0));

        // a drag released on the knob stores the knob's colour under the same key
        picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        wheel = ((RelativeLayout) picker.findViewById(R.id.ring)).getChildAt(0);
        ((android.widget.SeekBar) picker.findViewById(R.id.seek)).setProgress(100);
        // With the seek bar at 100, a press and release at the centre store red at level 100 and
        // close the picker without OK.
        touch(wheel, MotionEvent.ACTION_DOWN, half, half);
        touch(wheel, MotionEvent.ACTION_UP, half, half);
        assertEquals(Color.argb(255, 100, 0, 0), prefs.getInt("KlondikebackGroundColor", 0));
        // No colour is written under the unprefixed key.
        assertFalse(prefs.contains("backGroundColor"));
        assertTrue(picker.isFinishing());
    }
}
