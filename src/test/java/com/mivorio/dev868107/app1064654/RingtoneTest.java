/*
 * Drives the Audio618253 screen's row context menu under Robolectric against a local MediaServer,
 * then runs SetRingtoneService by hand and checks what it leaves in the settings, the media store
 * and the local broadcasts. Each test starts a new process and server, reports external storage as
 * mounted, and registers a receiver that records the suffix of every RINGTONE_SET or ERROR
 * broadcast in replies before the screen is built and its six rows are awaited. Write-settings
 * access is set through the AppOpsManager shadow and storage access through granted permissions.
 * runRingtoneService takes the service's next start intent, fixes the id its insert will get, runs
 * onHandleIntent on the test thread and idles the main looper so that queued broadcasts arrive
 * before the asserts.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;

/**
 * A row of Audio618253 set as ringtone, notification sound or alarm from its context
 * menu, through the write-settings and storage permission flows, by SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Every action and extra name is this prefix plus a suffix, so the receiver cuts
     * PREFIX.length() characters to keep only "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev868107.app1064654.SetRingtoneService.";
    /**
     * Indexed by group - 1, like ENTRIES and the types array, so group 2 checks IS_NOTIFICATION on
     * the last insert.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    /**
     * The asset folder of the screen's playlist: row 0's intro.mp3 is read from it, and the
     * service intent must carry it as AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio618253/playlist_1064654_868107_618253";
    /** The context-menu entries for the sound types, in the order of their groups 1, 2 and 3. */
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order and compared as a whole list, so an extra or missing broadcast fails
     * the test.
     */
    private final List<String> replies = new ArrayList<>();
    private Audio618253 screen;
    private MediaServer server;

    @After
    public void stopServer() {
        // The unreachable-file test stops the server itself and clears the field, so it is not
        // stopped a second time here.
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void openScreen() throws Exception {
        Host.newProcess();
        server = Host.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter holds all of its categories, so DEFAULT is added to
        // match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen exists so that no reply from a row action can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Host.bindScreenServices();
        screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
    }

    @Test
    public void rowMenuSetsTheAssetAsRingtoneNotificationSoundAndAlarm() throws Exception {
        allowWriteSettings(true);
        // With both permissions in place, picking a menu entry starts the service with no dialog
        // or request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final byte[] audio;
        try (InputStream in = app.getAssets().open(FOLDER + "/intro.mp3")) {
            // The asset's bytes, which the service must copy unchanged into the media store file.
            audio = in.readAllBytes();
        }
        // Context-menu groups 1, 2 and 3 and the sound types they set.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            final int type = types[group - 1];
            // The media store's file for the service's insert.
            final Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + group);
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Whatever the service writes through openOutputStream on that uri lands in copy.
            shadowOf(app.getContentResolver()).registerOutputStream(uri, copy);

            Host.pick(screen, 0, ENTRIES[group - 1]);
            runRingtoneService(group);
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
            assertArrayEquals(audio, copy.toByteArray());
            final List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            // Only the newest insert is checked, since inserts from earlier groups stay in the
            // list.
            assertEquals(Boolean.TRUE, inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(FLAGS[group - 1]));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies);
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedBeforeTheServiceStarts() {
        // Denied access makes the pick show a dialog whose positive button opens the system
        // write-settings screen.
        allowWriteSettings(false);
        Host.pick(screen, 0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        allowWriteSettings(true);
        // Returning from settings with access now allowed moves on to the storage request, as
        // WRITE_EXTERNAL_STORAGE was never granted here.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The service must not start while the storage request is still open.
        assertNull(nextRingtoneIntent());

        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        final Intent intent = nextRingtoneIntent();
        assertEquals("intro.mp3", intent.<AudioItem>getParcelableExtra(PREFIX + "AUDIO_ITEM").uri);
        assertEquals(FOLDER, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
        // The default 0 is none of the RingtoneManager types, so a missing extra fails rather than
        // passing by chance.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
    }

    @Test
    public void liveStreamIsRefusedAndAnUnreachableFileRepliesError() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream: the pick only shows a toast and starts no service.
        Host.pick(screen, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());

        // With the server gone, the remote file is unreachable.
        server.stop();
        server = null;
        Host.pick(screen, 1, "Set as ringtone");
        // Row 1 is the remote file; with no server its download fails, and the service replies
        // ERROR and sets no default ringtone.
        runRingtoneService(1);
        assertEquals(List.of("ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for denied access; only MODE_ALLOWED lets the screen skip the
        // write-settings dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The next start of SetRingtoneService, passing over the other services' starts. */
    private Intent nextRingtoneIntent() {
        Intent intent;
        // Other services started with the screen are consumed and skipped; null comes back once no
        // started service remains.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }

    /** Does the IntentService's work on this thread, its insert getting that id, and delivers its reply. */
    private void runRingtoneService(int insertId) {
        final Intent intent = nextRingtoneIntent();
        final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // The shadow adds one before appending the id, so insertId 3 sets 2 and the insert returns
        // the uri ending in /3 that the test registered.
        shadowOf(service.getContentResolver()).setNextDatabaseIdForInserts(insertId - 1);
        service.onHandleIntent(intent);
        // Idling the main looper delivers the service's queued broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
