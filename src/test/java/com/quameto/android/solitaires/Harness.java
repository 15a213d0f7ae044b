package com.quameto.android.solitaires;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import updates.UpdatesServer;

/** Test helper: the updates stand-in behind the JVM's proxy, a device id, and waiting on the UI. */
class Harness {
    static UpdatesServer server;

    /** Starts the stand-in (newest version given) and points the JVM's HTTP proxy at it. */
    static void serverUp(int newestVersion) throws Exception {
        server = new UpdatesServer(0, newestVersion, new File("src/main/res/raw/default_list.xml"));
        proxyTo(server.port());
    }

    /** Leaves the server down: the proxy points at a closed port on this machine. */
    static void serverDown() throws Exception {
        hold().close();
    }

    /** Points the proxy at a socket that takes a fetch and answers nothing until it is closed. */
    static java.net.ServerSocket hold() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        proxyTo(s.getLocalPort());
        return s;
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the launcher and waits until its list shows and no progress dialog is up. */
    static Startup start() throws InterruptedException {
        Startup app = Robolectric.buildActivity(Startup.class).setup().get();
        waitFor(() -> Startup.games != null && app.findViewById(R.id.play) != null);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        return app;
    }

    /** Starts the launcher on a device with an ANDROID_ID, the stand-in down. */
    static Startup offline() throws Exception {
        serverDown();
        deviceId("5f3a9c0e7b214d68");
        return start();
    }

    /** The same with the stand-in up, knowing no newer version. */
    static Startup online() throws Exception {
        serverUp(1);
        deviceId("5f3a9c0e7b214d68");
        return start();
    }

    static void deviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                                  Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The showing alert dialog whose message starts with the text, or null. */
    static AlertDialog alert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(text))
                return (AlertDialog) d;
        return null;
    }

    /** Waits for that dialog and returns it. */
    static AlertDialog awaitAlert(String text) throws InterruptedException {
        waitFor(() -> alert(text) != null);
        return alert(text);
    }
}
