/*
 * Runs the launcher screen for a set of solitaire games: it loads a catalogue of games from the
 * update server, falls back to a copy saved in private storage and then to a raw resource bundled
 * with the app, and shows the catalogue as a list beside a description page, a star rating and one
 * action button. A SAX handler turns the catalogue XML into GameInfo entries, and each entry is
 * joined with an activity of this package whose metadata supplies its label, icon, preference key,
 * rating and description asset. Game downloads and launches run on worker threads and report back
 * through runOnUiThread. A game counts as installed while its file '<id>.bin' in private storage
 * is non-empty. The static games vector is read by the adapter, the menus and the download loop,
 * and it is replaced only inside a runnable posted to the UI thread.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Screen state is split between widgets found by showList, download bookkeeping shared between the
 * UI thread and worker threads, and the static games catalogue.
 */
public class Startup extends Activity {

    private SolitaireListAdapter listAdapter;
    /**
     * Shows an asset HTML page named by the selected game's "description" metadata.
     */
    public WebView descriptionView;
    public ImageView ratingView;
    private ListView gameList;
    private Button playButton;

    /**
     * Taken from the activity title in showList and used as the title of most dialogs.
     */
    public String appTitle;

    /**
     * errorCode holds either an HTTP status from fetchUrl or a local code: 1200 when no status
     * could be read, 1300 for file or launch failures, 1500 when no device code could be built.
     */
    public class ServerException extends Exception {
        int errorCode;
        boolean recoverable;

        public ServerException(String message, int ec, boolean rec) {
            super(message);
            errorCode = ec;
            recoverable = rec;
        }
    }

    /**
     * One dialog serves a whole batch of downloads; downloadGame creates it only while it is null,
     * and finishDownload dismisses it and sets it back to null.
     */
    ProgressDialog progressDialog;
    /**
     * True only during a batch started from promptUpdates; it makes fetchGameFile continue with
     * advanceProgress instead of finishDownload.
     */
    boolean downloading = false;
    int downloadIndex, downloadedCount;
    /**
     * Set by onPause so that onResume re-reads the install state after returning from a game or
     * another screen.
     */
    private boolean paused = false;
    int selectedIndex;
    /**
     * Number of catalogue entries that are available but not installed after a server fetch; it
     * also becomes the maximum of the batch progress bar.
     */
    int updateCount;

    /**
     * Written by worker threads and by downloadGame, then shown on the UI thread; downloadGame and
     * loadGameList clear it first, so only the current operation's error is reported.
     */
    ServerException lastError;

    /**
     * The first six fields come from the XML attributes of one component; title, icon,
     * activityInfo and prefKey are filled in by parseGameList from activity metadata, and
     * installed is recomputed from the file on disk by refreshInstalled.
     */
    public class GameInfo {
        String id;
        int version;
        boolean paid;
        boolean available;
        String hash;
        String url;

        String title;
        Drawable icon;
        boolean installed;
        ActivityInfo activityInfo;
        String prefKey;

        GameInfo(String i, int v, boolean p, boolean a, String h, String u) {
            id = i;
            version = v;
            paid = p;
            available = a;
            hash = h;
            url = u;
        }
    }

    /**
     * Stays null until the first loadGameList posts its result, and it is null again if every
     * catalogue source fails to parse.
     */
    public static Vector<GameInfo> games = null;

    /**
     * Collects a GameInfo only for a component element that appears while at least one components
     * element is open. For example, <components><component name="XGame" version="3" paid="1"
     * available="0" hash="…" url="…"/></components> yields one entry with version 3, paid true and
     * available false.
     */
    public class ComponentsHandler extends DefaultHandler {
        public Vector<GameInfo> components;
        int depth;
        private GameInfo current;

        /**
         * Closes one level of components nesting, so component elements after the closing tag are
         * ignored.
         */
        @Override public void endElement(String nsURI, String strippedName, String tagName) {
            if (tagName.equals("components")) {
                depth--;
            }

        }

        /**
         * Starts every parse with an empty vector and depth zero, so a handler never carries
         * entries over from an earlier document.
         */
        @Override public void startDocument() throws SAXException {
            super.startDocument();

            components = new Vector<GameInfo>();
            depth = 0;
        }

        @Override public void startElement(String nsURI, String strippedName, String tagName,
                                           Attributes attributes) {
            // A missing or non-integer version, paid or available attribute makes Integer.parseInt
            // throw; the exception is swallowed and the component is skipped. Missing name, hash
            // or url attributes pass through as null here.
            if (depth > 0 && tagName.equals("component")) {
                current = null;
                try {
                    current = new GameInfo(attributes.getValue("name"),
                                           parseVersion(attributes.getValue("version")),
                                           parseFlag(attributes.getValue("paid")),
                                           parseFlag(attributes.getValue("available")),
                                           attributes.getValue("hash"),
                                           attributes.getValue("url"));
                } catch (Exception e) {}
                if (current != null) components.add(current);
            } else if (tagName.equals("components")) {
                // Counting instead of a boolean lets nested components elements each close their
                // own level in endElement.
                depth++;
            }
        }
    }

    /**
     * Removes the downloaded game binary and ignores any failure; once the file is gone,
     * refreshInstalled sees a length of 0 and reports the game as not installed.
     */
    public static void deleteGameFile(Context ctx, String id) {
        try {
            ctx.getFileStreamPath(id + ".bin").delete();
        } catch (Exception e) {}
    }

    /**
     * Returns false for null and true after showing the dialog, so callers such as fetchGameFile
     * and checkForUpdates can use the result as "an error was reported".
     */
    Boolean showError(ServerException err) {
        if (err == null) return false;
        new AlertDialog.Builder(this)
            .setMessage(String.valueOf(err.errorCode) + ": " + err.getMessage())
            .setNeutralButton("Close", null)
            .setTitle(appTitle)
            .setIcon(R.drawable.icon)
            .create().show();
        return true;
    }

    // Builds a 12-character device code from the MD5 of the Android id and the phone device id
    public String getDeviceHash(Context ctx) throws ServerException {
        // Both parts start from Base64Helper.orEmpty(null), the same value that replaces a null or
        // failed lookup, so a missing telephony service or secure setting still leaves input for
        // the digest.
        String deviceId = Base64Helper.orEmpty((String) null);
        String system = Base64Helper.orEmpty((String) null);
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(TELEPHONY_SERVICE);
            if (tm != null) deviceId = Base64Helper.orEmpty(tm.getDeviceId());
            // A device id of fifteen zeros is treated as no id at all.
            if (deviceId.equals("000000000000000")) deviceId = Base64Helper.orEmpty((String) null);
        } catch (Exception e) {}
        try {
            system = Base64Helper.orEmpty(Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {}

        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The order matters: android id, then phone id, then a single zero byte; changing it
            // changes every device code produced.
            md.update(system.getBytes()); md.update(deviceId.getBytes()); md.update((byte)0);
            hash = md.digest();
        } catch (Exception e) {}

        String récord = null;
        if (hash != null) try {
            // An MD5 digest has 16 bytes, which is 32 hex characters; only the first 12 are kept
            // and upper-cased, for example "3f2a9c…" becomes "3F2A9C…".
            récord = Base64Helper.toHex(hash).substring(0, 12).toUpperCase();
            // This single fixed code is treated like a failed digest.
            if (récord.equals("93B885ADFE0D")) récord = null;
        } catch (Exception e) {}

        // Code 1500 reaches the user through showError wherever the caller catches it; the Help
        // button of manual activation instead falls back to an empty code.
        if (récord == null) throw new ServerException("Sorry, your device is rejected by remote server",
                                                      1500, true);

        return récord;
    }

    /**
     * Returns null rather than an empty vector when parsing fails, when the document has no
     * entries, or when no entry matches an activity, so loadGameList can chain its fallbacks on a
     * null test.
     */
    public Vector<GameInfo> parseGameList(Context context,
                                          Reader reader) {
        Vector<GameInfo> result = null;

        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            ComponentsHandler parserHandler = new ComponentsHandler();
            xmlReader.setContentHandler(parserHandler);
            xmlReader.parse(new InputSource(reader));

            result = parserHandler.components;
        } catch (Exception e) {
        }

        if (result == null || result.size() == 0) return null;

        PackageManager pm = context.getPackageManager();
        ComponentName cn;
        GameInfo ci;

        // Entries without a matching activity in this package are dropped
        for (int i = 0; i < result.size(); i++)
        try {
            // Each id is mapped to an activity of this package by replacing every "Game" with
            // "Activity", so "XGame" looks up "<package>.XActivity"; an unknown activity, a null
            // id or missing metadata throws and the entry is dropped.
            ci = result.elementAt(i);
            cn = new ComponentName(context,
                                   context.getPackageName() + "." + ci.id.replace("Game", "Activity"));
            ActivityInfo ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            ci.activityInfo = ai;
            ci.title = ai.loadLabel(pm).toString();
            ci.icon = ai.loadIcon(pm);
            // The PREF metadata value is the key later used to clear the game's saved files,
            // preferences and high scores.
            ci.prefKey = ai.metaData.getString("PREF");
            refreshInstalled(ci);
        } catch (Exception e) {
            // Stepping i back after the removal keeps the element that shifted into slot i from
            // being skipped.
            result.remove(i);
            i--;
        }

        if (result.size() > 0) return result;
        else return null;
    }

    /**
     * Reads the static games vector directly instead of holding its own copy, so
     * notifyDataSetChanged after loadGameList replaces the vector is enough to show the new
     * catalogue; getCount needs games to be non-null.
     */
    class SolitaireListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SolitaireListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return games.size();
        }

        /**
         * Returns the position instead of the GameInfo; callers index games themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given and keeps its child views in a ListItemHolder
         * tag, so findViewById runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ListItemHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.solitaires_list, null);
                holder = new ListItemHolder();
                holder.textView = (TextView) view.findViewById(R.id.text);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ListItemHolder) view.getTag();
            }

            GameInfo i = games.elementAt(position);
            holder.textView.setText(i.title);
            holder.iconView.setImageDrawable(i.icon);

            return view;
        }
    }

    static class ListItemHolder {
        TextView textView;
        ImageView iconView;
    }

    /**
     * Steps past the game just fetched, whether or not it succeeded, so a failed download is not
     * retried in a loop, and then asks downloadNext for the next candidate.
     */
    void advanceProgress() {
        downloadIndex++;
        downloadedCount++;
        progressDialog.incrementProgressBy(1);
        downloadNext();
    }

    /**
     * Request code 15083 is matched in onActivityResult; the value passed becomes the "product_id"
     * extra of OrderScreen.
     */
    public void openOrderScreen(int socket) {
        Intent orderIntent = new Intent(this, OrderScreen.class);
        orderIntent.putExtra("product_id", socket);
        startActivityForResult(orderIntent, 15083);
    }

    /**
     * Runs the network call on a new thread because fetchUrl blocks; the response body is ignored
     * and only success or a ServerException matters. For oid 123 with activating true, the query
     * becomes "cmd=setorder&manual=1&oid=123&deviceid=<code>".
     */
    void submitOrder(final long oid, final Context context, final boolean activating) {
        new Thread() {
            public void run() {
                try {
                    String url = String.format("http://updates.vendor.example/android-solitaire.php?cmd=setorder%s&oid=%d&deviceid=%s",
                                               activating? "&manual=1" : "",
                                               oid, getDeviceHash(context));
                    fetchUrl(url);
                } catch (final ServerException err) {
                    runOnUiThread(new Runnable() { public void run() { showError(err); } });
                    return;
                }
                runOnUiThread(new Runnable() { public void run() {
                    new AlertDialog.Builder(context)
                        .setMessage("Purchased game(s) available for download and play.\n\n" +
                                    "Enjoy!")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Marking the list outdated makes the rebuild fetch a fresh
                                    // catalogue from the server, so the paid and available flags
                                    // reflect the order.
                                    setListOutdated(true);
                                    buildGameList(false);
                                }
                            })
                        .setTitle("Thank you for your order!")
                        .setIcon(R.drawable.icon)
                        .create().show();
                }});
            }
        }.start();
    }

    /**
     * Shows dialog 0, built by onCreateDialog, before the worker starts; launchGame removes it
     * when it finishes or fails.
     */
    public void startGame(final GameInfo game) {
        showDialog(0);
        new Thread() { public void run() { launchGame(game); }
        }.start();
    }

    /**
     * Works in two phases: with confirmed false it only asks, and the Yes button calls this method
     * again with true. The deletion uses the metadata key prefKey, so the downloaded binary stays
     * and the game remains installed.
     */
    public void confirmClearData(final GameInfo game, Boolean confirmed) {
        if (!confirmed) {
            new AlertDialog.Builder(this)
                .setMessage(String.format("Are you sure you want to delete all game data for %s?", game.title))
                .setTitle(appTitle)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            confirmClearData(game, true);
                        }})
                .setNegativeButton("No", null)
                .setIcon(R.drawable.icon)
                .create().show();
        } else {
            String pref = game.prefKey;
            SolitaireGame.deleteGameFiles(this, pref);
            SolitaireGame.clearGamePrefs(this, pref);
            SolitaireGame.clearHiScores(this, pref);
        }
    }

    /**
     * Deletes only the downloaded binary, which uninstalls the game but keeps its saved games,
     * preferences and scores.
     */
    public void clearGameData(String id) {
        deleteGameFile(this, id);
    }

    /**
     * Runs on the worker thread started by buildGameList. It tries the server only when the list
     * is marked outdated, then the saved copy, then the bundled resource, stopping at the first
     * source that parses to a non-empty list. It posts the result, the dialog dismissal and any
     * error to the UI thread.
     */
    public void loadGameList(final boolean reload, final Dialog dialog) {
        Vector<GameInfo> games = null;
        String list;
        // Reset here so that a load from the saved or bundled copy leaves 0 and no update prompt
        // is shown.
        updateCount = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // listLoaded true means the saved copy is considered current and the server is skipped.
        if (!sp.getBoolean("listLoaded", false)) {
            try {
                lastError = null;

                int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                list = fetchUrl(String.format("http://updates.vendor.example/android-solitaire.php?cmd=getlist&version=%d&deviceid=%s",
                                              version, getDeviceHash(this))).toString();

                games = parseGameList(this, new StringReader(list));

                // The raw response is saved before anyone checks whether it parsed; mode 0 is
                // private and replaces any earlier copy.
                FileOutputStream sl = openFileOutput("savedList.xml", 0);
                sl.write(list.getBytes()); sl.close();

                // For example, five entries of which two are available but not installed give
                // updateCount 2 and a prompt to download two games.
                if (games != null) for (int i = 0; i < games.size(); i++) {
                    GameInfo e = games.elementAt(i);
                    if (e.available && !e.installed) updateCount++;
                }

            } catch (ServerException e) {
                // A server error is kept for display; any other exception is dropped, and loading
                // falls through to the saved copy.
                lastError = e;
            } catch (Exception e) {}
        }

        if (games == null) try {
            File flist = getFileStreamPath("savedList.xml");
            FileReader saved = new FileReader(flist);
            games = parseGameList(this, saved);
            saved.close();
        } catch (Exception e) {}

        if (games == null) {
            InputStream isl = getResources().openRawResource(R.raw.default_list);
            games = parseGameList(this, new InputStreamReader(isl));
            try { isl.close(); } catch (IOException e) {}
        }

        // After a successful load from any source, later builds read the saved copy without the
        // network until setListOutdated(true) is called.
        if (games != null) setListOutdated(false);

        final Vector<GameInfo> loaded = games;
        runOnUiThread(new Runnable() { public void run() {
            // The static vector is swapped on the UI thread, the same thread on which the adapter
            // and menus read it.
            Startup.games = loaded;
            try { dialog.dismiss(); } catch (Exception e) {}
            // reload is true only for the first build from onCreate, which has no layout yet;
            // refreshes only notify the existing adapter.
            if (reload) showList();
            if (!reload) listAdapter.notifyDataSetChanged();
            showError(lastError);
            // Offered only after a successful server fetch, because updateCount is counted only
            // there.
            if (updateCount > 0) promptUpdates();
        }});
    }

    /**
     * Returns true when a dialog was shown. The clock value is whole days since the epoch,
     * milliseconds divided by 86400000.
     */
    public boolean checkForUpdates(boolean silent) {
        Boolean shown = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // For example, a silent check on day 19005 after a stored check on day 19000 gives 5,
        // which is less than 7, so the method returns false without any network call.
        long clock = Calendar.getInstance().getTime().getTime() / 86400000;

        // Automatic checks run at most once a week
        if (silent && clock - sp.getLong("lastUpdateCheck", 0) < 7) return shown;

        try {
            int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String message = fetchUrl(String.format(
                     "http://updates.vendor.example/android-solitaire.php?cmd=getversion&version=%d",
                     version)).toString();

            // Any non-empty response body is shown verbatim as the update message; an empty body
            // means no update.
            if (message.length() > 0) {
                shown = true;
                new AlertDialog.Builder(this)
                    .setMessage(message).setTitle(appTitle)
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                          "http://updates.vendor.example/android-solitaire.php?cmd=download")));
                            }})
                    .setNeutralButton("More...", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                          "http://updates.vendor.example/android-solitaire.php?cmd=update")));
                            }})
                    .setNegativeButton("Close", null)
                    .setIcon(R.drawable.icon).create().show();
            }

            // Reached only when the fetch succeeded, so a failed check is retried at the next
            // start instead of a week later.
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("lastUpdateCheck", clock);
            ed.commit();
        } catch (ServerException e) {
            // Silent checks never show server errors.
            if (!silent) shown = showError(e);
        } catch (Exception e) {}

        return shown;
    }

    /**
     * The five-star strip and its source bitmaps are created once and reused on every redraw.
     */
    Bitmap starsBitmap;
    Bitmap starOnBitmap, starOffBitmap;
    Canvas starsCanvas;

    /**
     * Draws five stars side by side, lighting the first rating of them: a rating of 3 lights stars
     * 0–2 and leaves 3–4 off, 0 or less shows all off, and 5 or more shows all on.
     */
    void drawRating(int rating) {
        if (starsBitmap == null) {
            Resources r = getResources();
            starOnBitmap = ((BitmapDrawable) r.getDrawable(R.drawable.btn_star_big_on)).getBitmap();
            starOffBitmap = ((BitmapDrawable) r.getDrawable(R.drawable.btn_star_big_off)).getBitmap();
            starsBitmap = Bitmap.createBitmap(starOnBitmap.getWidth()*5,
                                              starOnBitmap.getHeight(),
                                              starOnBitmap.getConfig());
            starsCanvas = new Canvas(starsBitmap);
        } else {
            // The reused strip is cleared to transparent before it is redrawn.
            starsBitmap.eraseColor(0);
        }

        for (int i = 0; i < 5; i++) {
            starsCanvas.drawBitmap(i<rating? starOnBitmap:starOffBitmap,
                                   starOnBitmap.getWidth()*i, 0, null);
        }

        ratingView.setImageBitmap(starsBitmap);
    }

    /**
     * Creates the progress dialog only when none is open: in a batch it is a horizontal bar with
     * updateCount steps that starts at 1, for a single game it spins. Later games of the same
     * batch reuse the dialog and only change its title.
     */
    public void downloadGame(final GameInfo game) {
        lastError = null;
        if (progressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(game.title);
            dialog.setCancelable(false);
            dialog.setMessage("Downloading, please wait...");

            if (downloading) {
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMax(updateCount);
                dialog.setProgress(1);
            } else {
                dialog.setIndeterminate(true);
            }

            dialog.show();
            progressDialog = dialog;
        } else {
            progressDialog.setTitle(game.title);
        }

        new Thread() { public void run() { fetchGameFile(game); }}.start();
    }

    /**
     * Stores the inverse flag, so outdated true writes listLoaded false and the next loadGameList
     * goes to the server.
     */
    public void setListOutdated(boolean outdated) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean("listLoaded", !outdated);
        ed.commit();
    }

    /**
     * Compares the versionCode stored in preferences with the installed package. On a change,
     * including the first run where the stored value defaults to 0, it deletes every .bin so all
     * games must be downloaded again, stores the new version and shows the "whats_new" metadata
     * when it is longer than 2 characters. changed is set before the metadata is read, so a
     * failure there still returns true.
     */
    public boolean handleVersionChange() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int pvc = sp.getInt("version", 0);
        int vc;
        String wn;
        boolean changed = false;

        try {
            vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (vc != pvc) {
                for (File f : getFilesDir().listFiles())
                if (f.getName().endsWith(".bin")) f.delete();
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("version", vc);
                ed.commit();

                changed = true;
                wn = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData.getString("whats_new");
                if (wn.length() > 2) new AlertDialog.Builder(this)
                    .setMessage(wn).setTitle("Solitaires Arena: What's New")
                    .setPositiveButton("OK", null).setIcon(R.drawable.icon)
                    .create().show();
            }
        } catch (Exception e) {}

        return changed;
    }

    /**
     * Throws NumberFormatException for null or non-numeric text; ComponentsHandler relies on this
     * to skip malformed entries.
     */
    public int parseVersion(String v) {
        return Integer.parseInt(v);
    }

    /**
     * Any integer other than 0 counts as true, so "2" is true and "0" is false.
     */
    public boolean parseFlag(String v) {
        return parseVersion(v) != 0;
    }

    /**
     * Reads the whole response into memory in 4 KB chunks until the end of the stream. On an I/O
     * failure it reports the HTTP status and reason, such as 404 "Not Found", as a
     * ServerException. When the status itself cannot be read, it uses code 1200 with that second
     * exception's message.
     */
    public ByteArrayOutputStream fetchUrl(String urlString) throws ServerException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int rc;
        byte[] buffer = new byte[4096];

        InputStream in;
        URL url;
        URLConnection conn = null;

        try {
            url = new URL(urlString);
            conn = url.openConnection();
            in = conn.getInputStream();

            while ((rc = in.read(buffer)) > 0) {
                bos.write(buffer, 0, rc);
            }

            in.close();

        } catch (IOException e) {
            int ec;
            String ed;

            try {
                ec = ((HttpURLConnection) conn).getResponseCode();
                ed = ((HttpURLConnection) conn).getResponseMessage();
                throw new ServerException(ed, ec, true);
            } catch (IOException e2) {
                throw new ServerException(e2.getMessage(), 1200, true);
            }
        }

        return bos;
    }

    /**
     * Forces a server fetch but keeps the current layout, since reload is false.
     */
    void refreshList() {
        setListOutdated(true);
        buildGameList(false);
    }

    /**
     * Negative positions, such as -1 for no selection, are ignored.
     */
    void selectGame(int ndx) {
        if (ndx >= 0) {
            selectedIndex = ndx;
            showSelected();
        }
    }

    /**
     * Runs on the thread started by downloadGame. The catalogue url already carries a query
     * string, so the device code is appended with "&". Any failure that is not a ServerException
     * becomes code 1300. The UI step deletes the file after a reported error, re-reads the install
     * state, then either continues the batch or ends the download.
     */
    public void fetchGameFile(final GameInfo game) {
        try {
            ByteArrayOutputStream ostream = fetchUrl(game.url + "&deviceid=" + getDeviceHash(this));

            FileOutputStream ofile = openFileOutput(game.id + ".bin", 0);
            ofile.write(ostream.toByteArray());
            ofile.close();

        } catch (ServerException e) {
            lastError = e;
        } catch (Exception e) {
            lastError = new ServerException(e.getMessage(), 1300, false);
        }

        runOnUiThread(new Runnable() { public void run() {
            if (showError(lastError)) clearGameData(game.id);
            refreshInstalled(game);
            if (downloading) advanceProgress();
            else finishDownload();
        }});
    }

    /**
     * The dialog blocks input until the posted runnable in loadGameList dismisses it.
     */
    public void buildGameList(final boolean reload) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Building solitaires list...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();
        new Thread() { public void run() { loadGameList(reload, dialog); }
        }.start();
    }

    /**
     * Re-reads the install state from disk before labelling the button, so changes made by
     * downloads, uninstalls or a version change show up. Priority is installed, then available,
     * then paid-but-unavailable; an entry that is neither paid nor available gets "Error", which
     * the button handler ignores.
     */
    void showSelected() {
        GameInfo game = games.elementAt(selectedIndex);
        refreshInstalled(game);
        drawRating(game.activityInfo.metaData.getInt("rate"));
        if (game.installed) {
            playButton.setText("PLAY");
        } else if (game.available) {
            playButton.setText("GET");
        } else if (game.paid && !game.available) {
            playButton.setText("BUY");
        } else {
            playButton.setText("Error");
        }
        descriptionView.loadUrl("file:///android_asset/" +
                                game.activityInfo.metaData.getString("description"));
        setTitle(appTitle + ": " + game.title);
        saveListPosition();
    }

    /**
     * A missing file has length 0, so it counts as not installed just like an empty one.
     */
    void refreshInstalled(GameInfo game) {
        game.installed = getFileStreamPath(game.id + ".bin").length() > 0;
    }

    public void saveListPosition() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putInt("listPosition", selectedIndex);
        ed.commit();
    }

    /**
     * Runs on the worker thread from startGame. It reads the whole binary, passes it to
     * Base64Helper.storeData with the hex of Base64Helper.hash of the bytes as key, and then
     * starts the activity whose class name is derived from the id as in parseGameList. Any
     * exception is shown with code 1300, and dialog 0 is removed on both paths.
     */
    public void launchGame(GameInfo game) {
        try {
            File file = getFileStreamPath(game.id + ".bin");
            byte[] data = new byte[(int) file.length()];

            FileInputStream fstream = new FileInputStream(file);
            fstream.read(data);
            fstream.close();
            String key = Base64Helper.toHex(Base64Helper.hash(data));
            Base64Helper.storeData(this, data, game.id, key);

            String activityName = game.id.replace("Game", "Activity");
            Class<?> cls = Class.forName(getPackageName() + "." + activityName);
            startActivity(new Intent(this, cls));

        } catch (final Exception e) {
            runOnUiThread(new Runnable() { public void run() {
                showError(new ServerException(e.getMessage(), 1300, false));
            }});
        }
        removeDialog(0);
    }

    /**
     * Clearing progressDialog makes the next downloadGame build a new dialog with the style that
     * fits its mode.
     */
    void finishDownload() {
        progressDialog.dismiss(); progressDialog = null;
        downloading = false;
        showSelected();
    }

    /**
     * Only id 0, used by startGame, is known here; any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Starting...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return null;
    }

    public void askClearData(final GameInfo game) {
        confirmClearData(game, false);
    }

    /**
     * Yes starts a batch: downloadedCount begins at 1 to match the progress bar's starting value
     * in downloadGame, and downloadNext picks the first candidate.
     */
    public void promptUpdates() {
        new AlertDialog.Builder(this)
            .setMessage(String.format("There are %d new/updated Solitaire game(s) available. " +
                                      "Download now?", updateCount))
            .setTitle(appTitle)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloading = true;
                        downloadIndex = 0;
                        downloadedCount = 1;
                        downloadNext();
                    }})
            .setNegativeButton("No", null)
            .setIcon(R.drawable.icon)
            .create().show();
    }

    /**
     * Offers a bundle order with fixed product id 40715 or a single-game order whose id comes from
     * the game's activity metadata. The dialog cannot be cancelled, so one of the two buttons must
     * be chosen. The button colours, opaque green and opaque red, are set after show because the
     * buttons exist only once the dialog has been shown.
     */
    public void showBundleOffer(final GameInfo game) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(String.format("Save your money! Buy bundle pack with ALL available " +
                                      "solitaires at once rather than %s solitaire only",
                                      game.title))
            .setTitle(appTitle)
            .setPositiveButton("Bundle ($9.95)", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openOrderScreen(40715);
                    }})
            .setNegativeButton(game.title + " ($1.99)",
                               new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openOrderScreen(game.activityInfo.metaData.getInt("mobireach_id"));
                        }})
            .setIcon(R.drawable.icon)
            .create();

        dialog.setCancelable(false);
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF007F00);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFF0000);
    }

    /**
     * Scans forward from downloadIndex for the next entry that is available but not installed and
     * returns after starting it, because the download finishes asynchronously. For example, with
     * [installed, available-not-installed, unavailable] it skips 0, downloads 1, and after
     * advanceProgress moves to 2 it skips that entry and calls finishDownload.
     */
    void downloadNext() {
        while (downloadIndex < games.size()) {
            GameInfo game = games.elementAt(downloadIndex);
            if (game.available && !game.installed) {
                downloadGame(game); return;
            } else {
                downloadIndex++;
            }
        }

        finishDownload();
    }

    /**
     * Yes deletes the binary, and showSelected then reads the missing file, so the button turns
     * back to "GET" when the game is still available.
     */
    public void confirmUninstall(final GameInfo game) {
        new AlertDialog.Builder(this)
            .setMessage(String.format("Are you sure you want to remove %s?", game.title))
            .setTitle(appTitle)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearGameData(game.id);
                        showSelected();
                    }})
            .setNegativeButton("No", null)
            .setIcon(R.drawable.icon)
            .create().show();
    }

    /**
     * Builds the whole screen once, when the first catalogue load posts with reload true, and
     * expects games to be non-null by then.
     */
    public void showList() {
        setContentView(R.layout.new_solitaires_list);

        appTitle = (String) getTitle();

        descriptionView = (WebView) findViewById(R.id.description);

        descriptionView.setBackgroundColor(0xFF203020);
        descriptionView.setVerticalFadingEdgeEnabled(true);
        // Left and right on the description move focus to the neighbouring view instead of
        // scrolling the page; both key down and key up are consumed, and every other key goes to
        // the WebView.
        descriptionView.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                int code = event.getKeyCode();
                View dest = null;
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    dest = v.focusSearch(View.FOCUS_RIGHT);
                } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    dest = v.focusSearch(View.FOCUS_LEFT);
                } else {
                    return false;
                }
                if (dest != null) dest.requestFocus();
                return true;
            }
        });

        ratingView = (ImageView) findViewById(R.id.rate);

        gameList = (ListView) findViewById(R.id.list);

        listAdapter = new SolitaireListAdapter(this);
        gameList.setAdapter(listAdapter);
        gameList.setFocusableInTouchMode(true);

        playButton = (Button) findViewById(R.id.play);

        // Selection covers d-pad and trackball movement and the click listener covers touch; both
        // go through selectGame.
        gameList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                selectGame(position);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectGame(position);
            }
        });

        // The item ids must match onContextItemSelected: 1 uninstall, 2 clear data, 3 play, 4 buy,
        // 5 download. An entry that is neither paid nor available gets a header with no items.
        gameList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                GameInfo game = games.elementAt(position);
                menu.setHeaderTitle(game.title);
                menu.setHeaderIcon(game.icon);

                if (game.paid && !game.available) {
                    menu.add(0, 4, 0, "Buy");
                } else if (game.available) {
                    if (game.installed) {
                        menu.add(0, 3, 0, "Play");
                        menu.add(0, 2, 0, "Clear data");
                        menu.add(0, 1, 0, "Uninstall");
                    } else {
                        menu.add(0, 5, 0, "Download");
                    }
                }
            }
        });

        // The views named fake… sit behind the description and the list and draw their borders;
        // these listeners switch the border to the active style while the real view has focus.
        descriptionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                View fake = findViewById(R.id.fakedescription);
                if (focused) {
                    fake.setBackgroundResource(R.drawable.bord_active);
                } else {
                    fake.setBackgroundResource(R.drawable.border);
                }
            }
        });

        gameList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                View fake = findViewById(R.id.fakelist);
                if (focused) {
                    fake.setBackgroundResource(R.drawable.bord_active);
                } else {
                    fake.setBackgroundResource(R.drawable.border);
                }
            }
        });

        // Dispatches on the button's label, so these strings must match the ones set in
        // showSelected; any other label does nothing.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (playButton.getText().equals("GET")) {
                    downloadGame(games.elementAt(selectedIndex));
                } else if (playButton.getText().equals("PLAY")) {
                    startGame(games.elementAt(selectedIndex));
                } else  if (playButton.getText().equals("BUY")) {
                    showBundleOffer(games.elementAt(selectedIndex));
                }
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved position is clamped to the last index, so a saved 7 with five games restores
        // row 4.
        int lp = Math.min(sp.getInt("listPosition", 0), games.size() - 1);
        gameList.setSelection(lp);
        selectGame(lp);
        gameList.setSelectionFromTop(lp, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the order screen are handled; a cancellation explains the order state,
        // RESULT_FIRST_USER registers the returned "oid" extra with the server, and other result
        // codes are ignored.
        if (requestCode == 15083) {
            switch (resultCode) {
            case RESULT_CANCELED:
                new AlertDialog.Builder(this)
                    .setMessage("Oops! Order Cancelled...\n\n" +
                                "You have not completed your order payment. Please go back " +
                                "to the order page and recreate your order. If you need " +
                                "additional help or assistance, please email " +
                                "support@vendor.example\n\nThank you")
                    .create().show();
                break;
            case RESULT_FIRST_USER:
                submitOrder(data.getLongExtra("oid", 0L), this, false);
                break;
            }
        }
    }

    /**
     * Handles the ids added in the context menu, and after any known action it also selects the
     * row that was long-pressed.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        GameInfo game = games.elementAt(position);

        switch (item.getItemId()) {
        case 1: confirmUninstall(game); break;
        case 2: askClearData(game); break;
        case 3: startGame(game); break;
        case 4: showBundleOffer(game); break;
        case 5: downloadGame(game); break;
        default: return false;
        }

        selectGame(position);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A version change has just deleted every binary, so the catalogue is marked outdated and
        // refetched; the first build uses reload true to create the layout, and the silent update
        // check runs at most once every seven days.
        super.onCreate(savedInstanceState);

        if (handleVersionChange()) setListOutdated(true);
        buildGameList(true);
        checkForUpdates(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The ids 1–6 given here are matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Refresh List").
            setShortcut('5', 'r').
            setIcon(R.drawable.new_game);
        menu.add(0, 5, 0, "Check for updates").
            setShortcut('2', 'u').
            setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, 6, 0, "Activate Product").
            setShortcut('1', 'a').
            setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, 2, 0, "High Scores").
            setShortcut('8', 'h').
            setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, 3, 0, "About").
            setShortcut('9', 'i').
            setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 4, 0, "Exit").
            setShortcut('0', 'x').
            setIcon(R.drawable.exit);

        return true;
    }

    @Override
    protected void onDestroy() {
        // The list position is saved at each lifecycle exit so showList can restore it on the next
        // start.
        saveListPosition();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1: refreshList(); break;
        case 2: startActivity(new Intent(this, HighScoreTable.class)); break;
        case 3: startActivity(new Intent(this, AboutScreen.class)); break;
        // The position is saved before System.exit because exiting the process skips the remaining
        // lifecycle callbacks.
        case 4: saveListPosition(); System.exit(0); break;
        case 5:
            // checkForUpdates returns true both when it showed an update and when it showed a
            // server error, so this message appears only when neither was shown, for example when
            // the server returned an empty body.
            if (!checkForUpdates(false)) new AlertDialog.Builder(this)
                .setMessage("You have the most recent version already, no updates available")
                .setTitle(appTitle)
                .setNeutralButton("Close", null)
                .setIcon(R.drawable.icon)
                .create().show();
            break;
        // Manual activation takes a numeric order id; an empty, unparsable or zero id gets an
        // error message, and any other id is submitted with manual=1 through submitOrder. The Help
        // button opens a mail with the device code in its subject, left empty when no code could
        // be built.
        case 6:
            final Startup startup = this;
            final EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(startup)
                .setMessage(
                    "To activate your license manually, please enter your order ID provided in " +
                    "the order confirmation e-mail")
                .setView(input)
                .setPositiveButton("Activate", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int dummy) {
                            long oid = 0;
                            try {
                                oid = Long.parseLong(input.getText().toString());
                            } catch (Exception e) {}
                            if (oid != 0) {
                                submitOrder(oid, startup, true);
                            } else {
                                new AlertDialog.Builder(startup)
                                    .setMessage("Invalid order ID specified")
                                    .setTitle(appTitle)
                                    .setNeutralButton("Close", null)
                                    .setIcon(R.drawable.icon)
                                    .create().show();
                            }
                        }})
                .setNegativeButton("Help", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int buttonId) {
                            String deviceid = "";
                            try {
                                deviceid = getDeviceHash(startup);
                            } catch (Exception e) {}
                            startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                           Uri.parse(
                                               "mailto:support@vendor.example?subject=activation-help-"
                                               + deviceid))
                                );
                        }})
                .setNeutralButton("Close", null)
                .create().show();
            break;
        default: break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // onResume acts on this flag only once playButton exists, because the layout is built only
        // after the first catalogue load finishes.
        paused = true;
        saveListPosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused && playButton != null) {
            showSelected();
            paused = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveListPosition();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        saveListPosition();
        super.onStop();
    }
}
