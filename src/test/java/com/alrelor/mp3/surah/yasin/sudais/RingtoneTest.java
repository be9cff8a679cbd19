/*
 * Drives the track context menu and SetRingtoneService. A menu entry, picked by group id, goes
 * through the write-settings and storage permission dialogs. The service then copies the track
 * into a public folder of fake external storage, inserts a row into MediaStoreStandIn and answers
 * RINGTONE_SET or ERROR by local broadcast into results. Write settings are set through
 * AppOpsManager and storage through the shadow application; after each dialog click or menu choice
 * the looper is idled. Groups 1 to 3 set ringtone, notification and alarm, and group 4 shares the
 * track as an ACTION_SEND text.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A track set as ringtone, notification or alarm sound; a track or the now-playing item shared. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PREFIX = "com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.";
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    /** The device's MediaStore, as far as the service uses it: rows by id, deleted by file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Package-private so assertSet can read a row by the id in the sound's URI.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Ids start at 1 and only grow, so a deleted row's id is never reused.
         */
        private long lastId;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Takes the first selection argument as a file path and drops every row whose DATA
            // equals it, whatever the selection text; returns the count removed.
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and delete keep state; the other calls answer with nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MediaStoreStandIn media;

    @Before
    public void setUp() {
        // External storage is mounted and both its root and the public directory are one temp
        // folder, so the folder assertSet expects and the one the service writes to come from the
        // same root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(TestHost.app()).unregisterReceiver(receiver);
        TestHost.shutdown();
    }

    /**
     * With write settings refused, picking Ringtone on track 0 asks first. The positive button
     * opens MANAGE_WRITE_SETTINGS with request 50. Once the setting is allowed and the result
     * returns, storage is requested with code 1 and granted, and the ringtone file must hold the
     * asset's bytes.
     */
    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermission() throws IOException {
        writeSettings(false);
        Activity screen = TestHost.launch(Audio144740.class).get();
        select(screen, 0, 1);
        clickDialog(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantRequested(screen, 1);
        assertSet(RingtoneManager.TYPE_RINGTONE, IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "Surah Yasin",
                asset("Audio144740/playlist_607949_622955_144740/surah_yasin.wav"));
    }

    /**
     * Showing the rationale puts a dialog before the storage request; after the grant, code 2, the
     * remote file is fetched from the test server and its five bytes are copied.
     */
    @Test
    public void notificationGoesThroughRationaleAndCopiesTheRemoteFile() throws IOException {
        byte[] audio = {1, 2, 3, 4, 5};
        try (TestServer server = new TestServer().put("/audio/surah_al_kahf.mp3", 200, "audio/mpeg", audio)) {
            Activity screen = TestHost.launch(Audio144748.class).get();
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            select(screen, 1, 2);
            clickDialog(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            grantRequested(screen, 2);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, IS_NOTIFICATION,
                    Environment.DIRECTORY_NOTIFICATIONS, "Surah Al-Kahf", audio);
        }
    }

    /**
     * With storage already granted no dialog appears; the list must fill first, because its first
     * row has no context menu until then.
     */
    @Test
    public void alarmWithPermissionsHeldIsSetStraightAway() throws IOException {
        shadowOf(TestHost.app()).grantPermissions(STORAGE);
        try (TestServer server = new TestServer().put("/audio/recitations.m3u", "audio/x-mpegurl", "#EXTM3U\nal_fatiha.mp3\n")) {
            Activity screen = TestHost.launch(Audio144751.class).get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            select(screen, 0, 3);
            assertSet(RingtoneManager.TYPE_ALARM, IS_ALARM, Environment.DIRECTORY_ALARMS, "Surah Yasin",
                    asset("Audio144751/playlist_607949_622955_144751/surah_yasin.wav"));
        }
    }

    /**
     * Each refusal stops the flow at its step. The negative button opens no settings screen; a
     * return from settings while still refused requests no storage; a refused rationale requests
     * nothing; a denied request (-1) sets nothing. Then, with permission held, a live stream as
     * alarm and missing storage each end in a toast.
     */
    @Test
    public void refusalsLiveStreamAndMissingStorageSetNothing() {
        writeSettings(false);
        Activity screen = TestHost.launch(Audio144748.class).get();
        select(screen, 0, 2);
        clickDialog(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        select(screen, 0, 2);
        clickDialog(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        writeSettings(true);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(screen, 0, 3);
        clickDialog(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        select(screen, 0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});

        shadowOf(TestHost.app()).grantPermissions(STORAGE);
        select(screen, 2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(screen, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
        // None of the paths above may have set a default sound of any of the three types.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    /**
     * Without a phone the ringtone entry, group 1, is left out of the menu while the notification
     * entry, group 2, stays.
     */
    @Test
    public void ringtoneEntryOnlyWithTelephony() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(screen, 0, 1));
        assertNotNull(entry(screen, 0, 2));
    }

    /**
     * Group 4 shares track 1 as text with its title and URL.
     */
    @Test
    public void sharingATrackSendsItsListeningToText() {
        Activity screen = TestHost.launch(Audio144740.class).get();
        select(screen, 1, 4);
        assertEquals("Listening to Surah Al-Mulk http://localhost:8080/audio/surah_al_mulk.mp3", sent(screen));
    }

    /**
     * Before anything plays, the share names the first track without a URL; after track 1 is
     * prepared, the share carries its URL. ShadowMediaPlayer prepares only a data source that has
     * media info added, here 60000 ms long with no preparation delay.
     */
    @Test
    public void sharingNowPlayingSendsTheCurrentTrack() {
        Activity screen = TestHost.launch(Audio144748.class).get();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Surah Yasin", sent(screen));
        String uri = "http://localhost:8080/audio/surah_al_kahf.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestHost.await(() -> TestHost.service(AudioService.class).isPrepared());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Surah Al-Kahf " + uri, sent(screen));
    }

    /**
     * Setting the same remote track as alarm twice leaves one row, whose file holds the second
     * download, so the earlier row is deleted by file before the new insert. A 404 and an asset
     * under folder Audio144740 each end in ERROR, the 404 message naming the path, and the alarm
     * keeps its earlier URI.
     */
    @Test
    public void serviceReplacesItsEarlierRowAndReportsFailures() throws IOException {
        String path = "/audio/surah_al_mulk.mp3";
        AudioItem remote = new AudioItem("Surah Al-Mulk", "", "http://localhost:8080" + path, AudioItem.TrackType.REMOTE);
        try (TestServer server = new TestServer().put(path, 200, "audio/mpeg", new byte[] {1})) {
            setSound(remote, null);
            server.put(path, 200, "audio/mpeg", new byte[] {2, 3});
            setSound(remote, null);
            assertEquals(1, media.rows.size());
            assertSet(RingtoneManager.TYPE_ALARM, IS_ALARM, Environment.DIRECTORY_ALARMS,
                    "Surah Al-Mulk", new byte[] {2, 3});
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(TestHost.app(), RingtoneManager.TYPE_ALARM);

            server.put(path, 404, "text/plain", new byte[0]);
            setSound(remote, null);
            assertEquals(PREFIX + "ERROR", results.get(0).getAction());
            assertTrue(results.get(0).getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE").contains(path));
            setSound(new AudioItem("Surah Yasin", "", "surah_yasin.wav", AudioItem.TrackType.ASSET), "Audio144740");
            assertEquals(PREFIX + "ERROR", results.get(0).getAction());
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(TestHost.app(), RingtoneManager.TYPE_ALARM));
        }
    }

    private void setSound(AudioItem item, String folder) {
        // Cleared first, so the caller's results.get(0) is this run's answer.
        results.clear();
        TestHost.app().startService(new Intent(TestHost.app(), SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        TestHost.await(() -> !results.isEmpty());
    }

    private static String sent(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean ringtoneServiceStarted() {
        // Drains the queue of started services, so a later call sees only services started after
        // this one.
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null;) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The sound of that type is the MediaStore row of the track's copy, marked as that kind of sound. */
    private void assertSet(int type, String kind, String directory, String title, byte[] audio) throws IOException {
        TestHost.await(() -> !results.isEmpty());
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(TestHost.app(), type);
        ContentValues row = media.rows.get(ContentUris.parseId(sound));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(kind));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    private static byte[] asset(String path) throws IOException {
        // Reads the shipped file from the asset sources by a relative path, so tests must run from
        // the module directory.
        return Files.readAllBytes(Paths.get("src/main/assets", path));
    }

    private static void writeSettings(boolean allowed) {
        // The write-settings permission is an app op, so it is allowed or refused through
        // AppOpsManager for this app's uid and package.
        shadowOf((AppOpsManager) TestHost.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), TestHost.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the storage request the screen made: granted. */
    private static void grantRequested(Activity screen, int requestCode) {
        // Checks that the screen asked for storage alone with the expected code, then grants it
        // and answers with 0, the granted result, as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(TestHost.app()).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        TestHost.idle();
    }

    private static void clickDialog(Activity screen, int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog has the expected message before clicking, so a wrong step
        // fails here rather than later.
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        TestHost.idle();
    }

    /** The entry of that group in the track's context menu, as its row builds it. */
    private static MenuItem entry(Activity screen, int track, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // ContextMenuBuilder lets the row fill a menu without a long press; the first item of the
        // group is returned, and null means the row left that entry out.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity screen, int track, int group) {
        screen.onContextItemSelected(entry(screen, track, group));
        // Idling runs the dialogs, permission requests and service starts that the choice posted
        // before the test checks them.
        TestHost.idle();
    }
}
