/*
 * Sets a track as ringtone, notification or alarm sound from a row's context menu, running every
 * check once for Audio478337 and once for Audio478373. A pick opens the long-press menu and clicks
 * an entry by its label. Any confirm dialog, write-settings screen or storage prompt is answered,
 * and SetRingtoneService is then run through Host.deliverStartedServices. Its outcome is read from
 * RingtoneManager's default URI, the MediaStore flag column and byte-for-byte content of that
 * entry, and from the RINGTONE_SET or ERROR replies it broadcasts. By default storage is mounted
 * and the permission granted; refusal checks take these away themselves.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from each screen's row menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Shared prefix of the service's actions and extras; replies keep only what follows it.
     */
    private static final String SERVICE = "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.";
    /**
     * TYPES, ENTRIES and FLAGS are parallel arrays: index i gives the sound type, its menu label
     * and its MediaStore flag column.
     */
    private static final int[] TYPES =
            {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        // Each value becomes the constructor's id, and the run is named after the matching screen.
        return Arrays.asList(new Object[] {"478337"}, new Object[] {"478373"});
    }

    private final Host host = new Host();
    private final List<String> replies = new ArrayList<String>();
    private final String id;
    private final String folder;

    public RingtoneTest(String id) {
        this.id = id;
        // The asset folder for this screen's tracks; asset() reads expected bytes from it, and the
        // service is given it as AUDIO_FOLDER.
        this.folder = "Audio" + id + "/playlist_909000_702461_" + id;
    }

    @Before
    public void setUp() {
        // Storage is mounted and writable by default, so only checks that revoke this see the
        // permission flow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "...SetRingtoneService.ERROR" is recorded as "ERROR".
                replies.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void setsEachSoundTypeFromTheRowMenu() throws IOException {
        Activity screen = start();
        // Row i is set as type i, so rows 0 to 2 become ringtone, notification and alarm, each
        // holding the bytes of track1 to track3.
        for (int i = 0; i < 3; i++) {
            pick(screen, i, ENTRIES[i]);
            host.deliverStartedServices();
            assertDefault(TYPES[i], FLAGS[i], asset("track" + (i + 1) + ".wav"));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies);
    }

    @Test
    public void refusedPermissionSetsNothingAndTheGrantedStepsSetTheSound() throws IOException {
        // With the write-settings op errored and storage denied, every permission step appears in
        // turn.
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Activity screen = start();
        ShadowActivity shadow = shadowOf(screen);
        // Write-settings still refused when the system screen returns.
        pick(screen, 1, ENTRIES[1]);
        // button1 is the dialog's positive button, which sends the screen to the write-settings
        // page.
        answer(R.string.write_settings_permission_request, android.R.id.button1);
        returnFromWriteSettings(shadow);
        // If write-settings is still refused on return, no storage prompt follows.
        assertNull(shadow.getNextStartedActivityForResult());
        // Write-settings granted there, then storage refused in the system prompt.
        pick(screen, 1, ENTRIES[1]);
        answer(R.string.write_settings_permission_request, android.R.id.button1);
        setCanWrite(true);
        returnFromWriteSettings(shadow);
        // Storage denied: the flow stops without starting the service.
        answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
        // Storage rationale declined.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(screen, 1, ENTRIES[1]);
        answer(R.string.file_save_permission_request, android.R.id.button2);
        host.deliverStartedServices();
        // No sound was set and the service sent no reply.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[1]));
        assertTrue(replies.isEmpty());
        // Rationale accepted and storage granted: the sound is set.
        pick(screen, 1, ENTRIES[1]);
        answer(R.string.file_save_permission_request, android.R.id.button1);
        // The grant is made before answering so the screen's permission check sees it.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        host.deliverStartedServices();
        assertDefault(TYPES[1], FLAGS[1], asset("track2.wav"));
    }

    @Test
    public void liveStreamIsRefusedWithItsMessage() throws IOException {
        // A list holding a live stream, where each screen takes its list from: the list the
        // service already plays (Audio478337) or the saved playlist file (Audio478373).
        Playlist live = new Playlist.PlaylistBuilder(folder, "Live").addTracks(new String[] {"http://127.0.0.1:9/live"},
                new String[] {"Live"}, null, new String[] {"stream"}).build();
        host.audioService.setPlaylist(live);
        new Playlist.PlaylistFile(live).save(host.app, "Audio" + id + "_playlist.json");
        Activity screen = start();
        pick(screen, 0, ENTRIES[2]);
        // The screen refuses with a toast naming the sound type, and never starts the service.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        host.deliverStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[2]));
        // The service itself refuses a live stream too, and says so.
        Intent direct = new Intent(host.app, SetRingtoneService.class);
        direct.putExtra(SERVICE + "AUDIO_ITEM", live.getItem(0));
        direct.putExtra(SERVICE + "AUDIO_FOLDER", folder);
        direct.putExtra(SERVICE + "RINGTONE_TYPE", TYPES[2]);
        host.app.startService(direct);
        host.deliverStartedServices();
        // Only this direct start replied, which also confirms the screen started nothing.
        assertEquals(Collections.singletonList("ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[2]));
    }

    /** A url track is copied from what its server answers; one that answers 404 gives ERROR. */
    @Test
    public void urlTrackIsCopiedFromItsServer() throws IOException {
        byte[] served = asset("track3.wav");
        // Port 0 makes the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = "/song.wav".equals(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, as the 404 needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
            if (found) {
                exchange.getResponseBody().write(served);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist web = new Playlist.PlaylistBuilder(folder, "Web").addTracks(
                    new String[] {base + "/song.wav", base + "/gone.wav"}, new String[] {"Song", "Gone"},
                    null, new String[] {"url", "url"}).build();
            host.audioService.setPlaylist(web);
            new Playlist.PlaylistFile(web).save(host.app, "Audio" + id + "_playlist.json");
            Activity screen = start();
            pick(screen, 0, ENTRIES[1]);
            host.deliverStartedServices();
            assertDefault(TYPES[1], FLAGS[1], served);
            pick(screen, 1, ENTRIES[2]);
            host.deliverStartedServices();
            // The first pick sets the notification sound; the second, whose server answers 404,
            // gives ERROR and no alarm is set.
            assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), replies);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[2]));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void ringtoneIsRefusedWithoutTelephony() {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type the ringtone entry is hidden while the notification entry remains.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Activity screen = start();
        List<String> entries = openMenu(screen, 0);
        assertFalse(entries.contains(screen.getString(ENTRIES[0])));
        assertTrue(entries.contains(screen.getString(ENTRIES[1])));
        // Dismissing the dialog matters: the next pick reads the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // A ringtone picked while there was a phone, granted storage after the phone went away.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // The pick happens with a phone and no storage permission, so a prompt is pending. The
        // phone goes away before the answer, and the screen then refuses with the wifi toast.
        pick(screen, 0, ENTRIES[0]);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        host.deliverStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[0]));
    }

    private Activity start() {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    RingtoneTest.class.getPackage().getName() + ".Audio" + id);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.deliverStartedServices();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses the row and returns the entries of the context menu it shows. */
    private static List<String> openMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The long-press must be consumed, or no menu is shown.
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        ShadowLooper.idleMainLooper();
        // The menu is an AlertDialog list; its items are read as displayed strings.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItemAtPosition(i).toString());
        }
        return entries;
    }

    private static void pick(Activity screen, int row, int entry) {
        // Looking up by label keeps the index right when an entry is hidden, as with no telephony.
        int index = openMenu(screen, row).indexOf(screen.getString(entry));
        assertTrue(index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        ShadowLooper.idleMainLooper();
    }

    /** Checks the confirm dialog's message and presses one of its buttons. */
    private static void answer(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void returnFromWriteSettings(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The screen must ask for write-settings with request code 50.
        assertEquals(50, started.requestCode);
        // RESULT_CANCELED is returned every time, so what the screen does next rests on the
        // write-settings state that setCanWrite has set.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the screen's storage permission request as the system prompt does. */
    private static void answerStorageRequest(Activity screen, int result) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The system prompt intent lists the requested permissions; exactly storage write is
        // expected.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, names);
        // The reply carries the same names with one result each, in the form the screen's
        // permission callback receives.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED is the refused state of the app-op behind writing system settings.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of this type is a MediaStore entry of that kind holding these bytes. */
    private void assertDefault(int type, String flag, byte[] audio) throws IOException {
        // The default URI must be a MediaStore row whose type flag reads 1; a null URI would fail
        // in query.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
            // The stored copy must match the source bytes exactly.
            assertArrayEquals(audio, read(copy));
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(folder + "/" + name)) {
            return read(in);
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks; the caller closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
