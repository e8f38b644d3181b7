/*
 * Checks the context-menu entries that make a track the default ringtone, notification or alarm
 * sound. It steers the write-settings app-op, the storage permission, the phone type and the local
 * server. Each test picks an entry with Host.select, lets the host run the queued work, then reads
 * the service's RINGTONE_SET or ERROR broadcasts and the Settings.System values. Two paths go
 * through the activity: the explanation dialog, whose OK leads to the system settings screen and a
 * later onActivityResult, and the storage permission request answered through
 * onRequestPermissionsResult.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.net.Uri;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio504307 activity;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new Host();
        // The phone type and mounted storage are set before the activity starts; a GSM radio is
        // what makes the ringtone entry appear.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.start(null);
        IntentFilter filter = new IntentFilter("com.almedor.be_npero.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.almedor.be_npero.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the service's outcome broadcasts in order, so results.size() counts finished
        // requests.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** The user's answer on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        // Settings.System.canWrite reads this app-op, so MODE_ERRORED stands for the user refusing
        // and MODE_ALLOWED for granting.
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The notification entry without WRITE_SETTINGS: the explanation dialog. */
    private AlertDialog writeSettingsDialog() {
        canWrite(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Entry 2 of row 0 with storage granted but settings refused, so the activity shows its
        // dialog instead of starting the service.
        Host.select(activity, 0, 2);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean ringtoneServiceStarted() {
        // Drains the started-service queue up to the first SetRingtoneService intent. Later calls
        // see only services started after that point, and an empty queue gives false.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachEntryMakesTheCopiedAssetTheDefaultSound() throws Exception {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pairs each context-menu entry (1, 2, 3) with the Settings.System key it must change;
        // each pass adds one result, so three passes give 3 results.
        String[][] sounds = {{"1", Settings.System.RINGTONE}, {"2", Settings.System.NOTIFICATION_SOUND},
                {"3", Settings.System.ALARM_ALERT}};
        for (String[] sound : sounds) {
            Host.select(activity, 0, Integer.parseInt(sound[0]));
            // The copy runs in the service; host.run() lets it finish before the setting is read.
            host.run();
            assertEquals(4768, defaultSoundCopy(sound[1]).length);
        }
        assertEquals(3, results.size());
    }

    /** The last result is RINGTONE_SET and the setting points at its copy: the copy's bytes. */
    private byte[] defaultSoundCopy(String setting) throws Exception {
        assertEquals("com.almedor.be_npero.SetRingtoneService.RINGTONE_SET", results.get(results.size() - 1).getAction());
        String uri = results.get(results.size() - 1).getStringExtra("com.almedor.be_npero.SetRingtoneService.RINGTONE_URI");
        assertEquals(uri, Settings.System.getString(host.app.getContentResolver(), setting));
        // Opens the copy through the content resolver by its URI, so the check covers the stored
        // file and not only the URI string.
        try (InputStream copy = host.app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return copy.readAllBytes();
        }
    }

    @Test
    public void aRemoteFileNotDownloadedIsCopiedFromItsServer() throws Exception {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the remote file. With no server listening, the copy fails with ERROR and the
        // notification setting stays unset.
        Host.select(activity, 2, 2);
        host.run();
        assertEquals("com.almedor.be_npero.SetRingtoneService.ERROR", results.get(0).getAction());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // The server is closed when the block ends, so the download must be complete within
        // host.run().
        try (SampleServer server = new SampleServer()) {
            Host.select(activity, 2, 2);
            host.run();
        }
        assertArrayEquals(SampleServer.SAMPLE, defaultSoundCopy(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void withoutWriteSettingsTheDialogExplainsAndOkOpensTheSettingsScreen() throws Exception {
        AlertDialog dialog = writeSettingsDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // OK leads to the system's write-settings screen for this package, started for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.almedor.be_npero", settings.getDataString());

        // the user allows it: the request is made again
        canWrite(true);
        // Replays the settings screen's OK result after the app-op is allowed; the pending request
        // then goes on to start the service.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertTrue(ringtoneServiceStarted());
    }

    @Test
    public void cancellingTheDialogDropsTheRequest() throws Exception {
        AlertDialog dialog = writeSettingsDialog();
        // Cancel forgets the pending request, so a later OK result from settings starts nothing,
        // even though writing is now allowed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() throws Exception {
        canWrite(true);
        // Storage permission is not granted here, so entry 3 (alarm) asks for it; the denied
        // answer below must leave the alarm setting null.
        Host.select(activity, 0, 3);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ringtoneServiceStarted());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream; it is turned away with a toast before any service starts.
        Host.select(activity, 3, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void withNoPhoneRadioTheRingtoneEntryIsAbsent() throws Exception {
        // The menu is rebuilt on each call, so the phone type is read again and entry 1 disappears
        // once there is no radio.
        assertTrue(Host.has(Host.contextMenu(activity, 0), 1));
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Host.has(Host.contextMenu(activity, 0), 1));
    }
}
