/*
 * Drives the Startup launcher activity under Robolectric through its list, menus, downloads,
 * purchases and manual activation. Before each test the static Startup.games is set to null, and
 * after each test any update server that Harness started is stopped. Harness points the JVM's HTTP
 * proxy at one of three targets: a live update server, a closed port, or a socket that accepts a
 * fetch and then stalls. The stalled socket lets a test look at the launcher while a request is
 * still pending. The small static helpers read the play button, find a game's downloaded module
 * file, and press dialog buttons or menu items. After each press they let the main looper run so
 * the launcher's reaction is visible.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Harness.start waits until Startup.games is non-null, so a list left over from an earlier
     * test would let it return before this launcher had loaded its own list.
     */
    @Before public void setUp() { Startup.games = null; }

    /**
     * Clears the server reference so the next test's Harness.stop has nothing left from this one.
     */
    @After public void tearDown() { Harness.stop(); }

    /**
     * The play button's label shows the state of the selected game; these tests expect BUY, GET or
     * PLAY.
     */
    static String button(Startup app) {
        return ((Button) app.findViewById(R.id.play)).getText().toString();
    }

    /**
     * A downloaded game is stored in the app's files directory as id plus ".bin", for example
     * KlondikeGame.bin; tests check whether it exists and whether its length is nonzero.
     */
    static File module(Startup app, String id) {
        return app.getFileStreamPath(id + ".bin");
    }

    /**
     * Presses the button, then idles the main looper once through a condition that is already
     * true, so the click's handlers have run before the caller asserts.
     */
    static void click(AlertDialog d, int which) throws InterruptedException {
        d.getButton(which).performClick();
        Harness.waitFor(() -> true);
    }

    @Test
    public void offlineListsTheBundledGamesWithTheirButtons() throws Exception {
        Startup app = Harness.offline();
        // The fetch cannot connect, so the launcher lays out its 21 bundled games.
        assertEquals(21, ((ListView) app.findViewById(R.id.list)).getAdapter().getCount());
        app.selectGame(0);
        assertEquals("All in a Row", Startup.games.get(0).title);
        assertEquals("BUY", button(app));
        app.selectGame(9);
        assertEquals("Klondike", Startup.games.get(9).title);
        assertEquals("GET", button(app));
        // Selecting a game also appends a colon and the game's title to the activity title, as
        // Klondike shows here.
        assertTrue(app.getTitle().toString().endsWith(": Klondike"));
        // A list that was not fetched is never written to savedList.xml.
        assertFalse(app.getFileStreamPath("savedList.xml").exists());
    }

    @Test
    public void firstStartShowsWhatsNewOnceAndFetchesTheList() throws Exception {
        // On a first start with the server up, a What's New alert starting with "21 solitaires"
        // shows and the fetched list is written to savedList.xml.
        Startup app = Harness.online();
        assertNotNull(Harness.alert("21 solitaires"));
        assertTrue(app.getFileStreamPath("savedList.xml").length() > 0);

        // next start: no What's New, and the saved list while the server is down
        ShadowDialog.reset();
        Harness.stop();
        app = Harness.offline();
        assertNull(Harness.alert("21 solitaires"));
        assertEquals(21, Startup.games.size());
        // The second start runs offline, yet listLoaded must still be true and 21 games must be
        // listed.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("listLoaded", false));
    }

    @Test
    public void refreshListFetchesAgain() throws Exception {
        Startup app = Harness.offline();
        assertFalse(app.getFileStreamPath("savedList.xml").exists());
        java.util.Vector<Startup.GameInfo> shown = Startup.games;
        // The refresh's fetch connects to this socket and gets no answer, so the screen can be
        // inspected while the request is pending.
        ServerSocket held = Harness.hold();
        // Menu item id 1 starts a new fetch of the list; accept blocks until the launcher
        // connects.
        shadowOf(app).clickMenuItem(1);
        Socket fetch = held.accept();
        // the list on screen still lays out while the new one is fetched
        assertEquals(21, ((ListView) app.findViewById(R.id.list)).getAdapter().getCount());
        // Closing both ends makes the pending fetch fail; the launcher then puts a different
        // vector into Startup.games, and the identity check waits for that.
        held.close();
        fetch.close();
        Harness.waitFor(() -> Startup.games != shown);

        java.util.Vector<Startup.GameInfo> bundled = Startup.games;
        // With a server up, the second refresh succeeds, writes savedList.xml and still yields 21
        // games.
        Harness.serverUp(1);
        shadowOf(app).clickMenuItem(1);
        Harness.waitFor(() -> Startup.games != bundled);
        assertTrue(app.getFileStreamPath("savedList.xml").exists());
        assertEquals(21, Startup.games.size());
    }

    @Test
    public void leavingAndReturningWhileTheListIsBuilt() throws Exception {
        // Stores today's day number, the current milliseconds divided by 86400000 (the
        // milliseconds in a day), under lastUpdateCheck before the launcher starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("lastUpdateCheck", System.currentTimeMillis() / 86400000).commit();
        Harness.deviceId("5f3a9c0e7b214d68");
        // The launcher's first request lands on this held socket, and the test pauses and resumes
        // the activity while that request is open.
        ServerSocket held = Harness.hold();
        ActivityController<Startup> launcher = Robolectric.buildActivity(Startup.class).setup();
        Socket fetch = held.accept();
        // Pausing and resuming while the fetch is open, then failing it, must still end with a
        // play button that reads BUY for the first game.
        launcher.pause().resume();
        held.close();
        fetch.close();
        Harness.waitFor(() -> launcher.get().findViewById(R.id.play) != null);
        assertEquals("BUY", button(launcher.get()));
    }

    @Test
    public void aSavedPositionPastTheEndOfAShorterListSelectsTheLastGame() throws Exception {
        // A saved position of 25 is past the last index, 20, of the 21 bundled games, so the
        // launcher falls back to the last game, Yukon.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("listPosition", 25).commit();
        Startup app = Harness.offline();
        assertTrue(app.getTitle().toString().endsWith(": Yukon"));
    }

    @Test
    public void checkForUpdatesOffersANewerVersionOrSaysNone() throws Exception {
        Startup app = Harness.online();
        // The launcher started online, but the proxy now points at a closed port, so menu item 5
        // fails with an alert starting "1200: " instead of the up-to-date message.
        Harness.serverDown();
        shadowOf(app).clickMenuItem(5);
        assertNotNull(Harness.alert("1200: "));
        assertNull(Harness.alert("You have the most recent version already"));

        // The running server knows no version newer than 1, so pointing the proxy back at it gives
        // the up-to-date alert.
        Harness.proxyTo(Harness.server.port());
        shadowOf(app).clickMenuItem(5);
        assertNotNull(Harness.alert("You have the most recent version already"));

        Harness.stop();
        // A server restarted with newest version 2 makes the same menu item offer "Version 2" with
        // Download, More... and Close buttons.
        Harness.serverUp(2);
        shadowOf(app).clickMenuItem(5);
        AlertDialog offer = Harness.awaitAlert("Version 2");
        assertEquals("Download", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("More...", offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("Close", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // More... opens a browser view whose URL ends in cmd=update.
        click(offer, DialogInterface.BUTTON_NEUTRAL);
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().endsWith("cmd=update"));
    }

    @Test
    public void newGamesAtListLoadAreDownloadedOnYes() throws Exception {
        Startup app = Harness.online();
        AlertDialog prompt = Harness.awaitAlert("There are 4 new/updated");
        // Right after an online start the launcher asks about 4 new or updated games; the positive
        // button starts a determinate progress dialog.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
        // Once downloading is false, the four modules named here exist with content, YukonGame was
        // not fetched, and Klondike at index 9 reads PLAY.
        Harness.waitFor(() -> !app.downloading);
        for (String id : new String[] { "FreeCellGame", "GolfGame", "KlondikeGame", "SpideretteGame" })
            assertTrue(id, module(app, id).length() > 0);
        assertFalse(module(app, "YukonGame").exists());
        app.selectGame(9);
        assertEquals("PLAY", button(app));
    }

    @Test
    public void getDownloadsOneModuleAndTurnsToPlay() throws Exception {
        Startup app = Harness.online();
        // Klondike is listed with GET until its module is present.
        app.selectGame(9);
        assertEquals("GET", button(app));
        app.findViewById(R.id.play).performClick();
        // The launcher sets progressDialog back to null when the single download ends, which is
        // the signal this test waits on.
        Harness.waitFor(() -> app.progressDialog == null);
        assertTrue(module(app, "KlondikeGame").length() > 0);
        assertEquals("PLAY", button(app));
    }

    /** Opens the list's context menu on one game and returns its item titles. */
    static AlertDialog contextMenu(Startup app, int position) throws InterruptedException {
        // Returns the dialog that the context menu opens, not its titles; items reads the titles
        // from that dialog.
        ListView list = (ListView) app.findViewById(R.id.list);
        // Scrolling to the row and idling the looper lays the row out, so it has a child view.
        list.setSelection(position);
        Harness.waitFor(() -> true);
        // getChildAt counts from the first visible row; for example, position 6 with row 2 first
        // visible is child 4.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.showContextMenuForChild(child);
        Harness.waitFor(() -> true);
        // Under Robolectric the context menu appears as a dialog, and the most recent dialog is
        // taken to be that menu.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog menu, String title) throws InterruptedException {
        // Clicks the first item whose text equals the title and lets the looper run; if none
        // matches, the AssertionError names the title.
        android.widget.Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                Harness.waitFor(() -> true);
                return;
            }
        throw new AssertionError("no item " + title);
    }

    static String items(AlertDialog menu) {
        StringBuilder sb = new StringBuilder();
        android.widget.Adapter items = shadowOf(menu).getAdapter();
        // Each item text is followed by a slash, so a menu holding Play and Uninstall reads
        // "Play/Uninstall/".
        for (int i = 0; i < items.getCount(); i++) sb.append(items.getItem(i)).append('/');
        return sb.toString();
    }

    @Test
    public void contextMenuUninstallsAndClearsData() throws Exception {
        Startup app = Harness.offline();
        // Offline, a game that must be bought offers only Buy, and a game without its module
        // offers only Download.
        assertEquals("Buy/", items(contextMenu(app, 0)));
        assertEquals("Download/", items(contextMenu(app, 6)));
        // The server is started only after the Download menu is open, and the pick acts on that
        // same latest dialog.
        Harness.stop();
        Harness.serverUp(1);
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Download");
        Harness.waitFor(() -> app.progressDialog == null);
        assertTrue(module(app, "FreeCellGame").length() > 0);

        // A FreeCell-prefixed score, a FreeCell-prefixed setting and a FreeCell state file are
        // created, so Clear data has something to remove.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("FreeCellHiScoreStandardBy1", 300).putBoolean("FreeCelltimedGame", false).commit();
        app.openFileOutput("FreeCell_gameStateV3", 0).close();
        AlertDialog menu = contextMenu(app, 6);
        // With the module present, the menu offers Play, Clear data and Uninstall.
        assertEquals("Play/Clear data/Uninstall/", items(menu));
        pick(menu, "Clear data");
        click(Harness.awaitAlert("Are you sure you want to delete all game data for FreeCell"),
              DialogInterface.BUTTON_POSITIVE);
        // Clear data removes the prefixed preferences and the state file but keeps the module.
        assertFalse(app.getFileStreamPath("FreeCell_gameStateV3").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("FreeCellHiScoreStandardBy1"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("FreeCelltimedGame"));
        assertTrue(module(app, "FreeCellGame").exists());

        // Uninstall deletes the module, and the button returns to GET.
        pick(contextMenu(app, 6), "Uninstall");
        click(Harness.awaitAlert("Are you sure you want to remove FreeCell"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(module(app, "FreeCellGame").exists());
        assertEquals("GET", button(app));
    }

    @Test
    public void buyOpensTheCartAndAnUnpaidReturnIsCancelled() throws Exception {
        Startup app = Harness.offline();
        // Game 20 must be bought; its button offers a bundle, and the negative button buys only
        // this game.
        app.selectGame(20);
        assertEquals("BUY", button(app));
        app.findViewById(R.id.play).performClick();
        AlertDialog offer = Harness.awaitAlert("Save your money!");
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        // The single purchase carries the product id from the game's activity metadata.
        Intent single = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Startup.games.get(20).activityInfo.metaData.getInt("mobireach_id"),
                     single.getIntExtra("product_id", 0));

        // showBundleOffer is called directly to reopen the offer; the positive button starts
        // OrderScreen with product id 40715.
        app.showBundleOffer(Startup.games.get(20));
        click(Harness.awaitAlert("Save your money!"), DialogInterface.BUTTON_POSITIVE);
        Intent bundle = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(OrderScreen.class.getName(), bundle.getComponent().getClassName());
        assertEquals(40715, bundle.getIntExtra("product_id", 0));

        // OrderScreen is built from that same intent, and its web view loads a URL ending in
        // pid=40715.
        ActivityController<OrderScreen> order = Robolectric.buildActivity(OrderScreen.class, bundle).setup();
        assertTrue(shadowOf(order.get().webView).getLastLoadedUrl().endsWith("pid=40715"));
        order.get().onBackPressed();
        int result = shadowOf(order.get()).getResultCode();
        assertEquals(Activity.RESULT_CANCELED, result);
        // Backing out of the order screen yields RESULT_CANCELED; handing that result to the
        // launcher must show the cancelled-order alert.
        shadowOf(app).receiveResult(bundle, result, null);
        assertNotNull(Harness.awaitAlert("Oops! Order Cancelled..."));
    }

    @Test
    public void orderScreenReturnsTheOrderIdOfTheCartUrl() throws Exception {
        OrderScreen order = Robolectric.buildActivity(OrderScreen.class).setup().get();
        // A cart URL without oid is not handled; one with oid=12345 sets RESULT_FIRST_USER,
        // returns 12345 as a long extra named oid, and finishes the screen.
        assertFalse(order.handleOrderUrl("https://shop.example/mc3.asp?pid=3"));
        assertTrue(order.handleOrderUrl("https://shop.example/mc3.asp?oid=12345&pid=3"));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(order).getResultCode());
        assertEquals(12345L, shadowOf(order).getResultIntent().getLongExtra("oid", 0));
        assertTrue(order.isFinishing());
    }

    static AlertDialog activationDialog(Startup app, String orderId) throws InterruptedException {
        shadowOf(app).clickMenuItem(6);
        // Menu item id 6 opens manual activation; the dialog's custom view is an EditText that
        // receives the order id.
        AlertDialog d = Harness.awaitAlert("To activate your license manually");
        ((EditText) shadowOf(d).getView()).setText(orderId);
        return d;
    }

    @Test
    public void activationIsRefusedOrRejectedAndHelpMailsTheDeviceCode() throws Exception {
        Startup app = Harness.online();
        // With the server up, order 777 is answered with a 403 alert.
        click(activationDialog(app, "777"), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Harness.awaitAlert("403: "));

        // An empty order id gives the "Invalid order ID specified" alert.
        click(activationDialog(app, ""), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Harness.awaitAlert("Invalid order ID specified"));

        // The negative button mails support; the subject ends with the device hash, which is 12
        // characters long.
        click(activationDialog(app, ""), DialogInterface.BUTTON_NEGATIVE);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:support@vendor.example?subject=activation-help-" + app.getDeviceHash(app),
                     mail.getDataString());
        assertEquals(12, app.getDeviceHash(app).length());
    }

    @Test
    public void exitSavesTheListPosition() throws Exception {
        Startup app = Harness.offline();
        app.selectGame(7);
        // listPosition is reset to 0 after selecting index 7, so only the Exit path can bring it
        // back to 7.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("listPosition", 0).commit();
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException
        // carrying the status, so the JVM keeps running; the previous manager is restored in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // Menu item id 4 must call System.exit(0); reaching the next line means it returned
            // without exiting.
            shadowOf(app).clickMenuItem(4);
            throw new AssertionError("Exit did not end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("listPosition", 0));
    }

    @Test
    public void serverErrorsShowCodeAndMessage() throws Exception {
        Startup app = Harness.online();
        // Downloading the first game, which must be bought, is answered with 403 Forbidden; the
        // alert shows the code and message, and no module file is left behind.
        app.downloadGame(Startup.games.get(0));
        assertNotNull(Harness.awaitAlert("403: Forbidden"));
        assertFalse(module(app, "AllInRowGame").exists());
    }

    @Test
    public void aDeviceWithoutIdsIsRejected() throws Exception {
        // No ANDROID_ID is set here, unlike in offline and online.
        Harness.serverUp(1);
        Startup app = Harness.start();
        assertNotNull(Harness.awaitAlert("1500: Sorry, your device is rejected"));
        // After the 1500 rejection alert the launcher still lists the 21 bundled games and writes
        // no saved list.
        assertEquals(21, Startup.games.size());
        assertFalse(app.getFileStreamPath("savedList.xml").exists());
    }
}
