/*
 * Drives the context-menu entries that set a track as ringtone, notification or alarm sound. The
 * write-settings app op, the storage permission, the phone type and the storage state are each set
 * through Robolectric shadows. open() sets the first two and records the last dot-separated part
 * of each result broadcast in results before it starts the activity. choose() long-presses a row
 * and picks an entry; answer() delivers a result for the pending permission request. Tests then
 * check media store rows, default sound URIs, dialogs, toasts and the results list.
 */
package com.dorvavex.bstgwanja;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm sound, through the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    @Rule
    public final Host host = new Host();
    /**
     * Holds only RINGTONE_SET or ERROR entries, in arrival order, from the two actions open()
     * listens for.
     */
    private final List<String> results = new ArrayList<>();

    private Audio457504 open(boolean canWriteSettings, boolean storageGranted) {
        // MODE_ERRORED makes the write-settings check fail for this uid and package, which leads
        // the activity to ask before setting a sound.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // The rationale starts off, so a missing permission is requested directly; one test turns
        // it on later to reach the explaining dialog.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        if (storageGranted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The greedy pattern removes everything up to the last dot, so
        // "…SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
        host.listen(results, intent -> intent.getAction().replaceAll(".*\\.", ""),
                "com.dorvavex.bstgwanja.SetRingtoneService.RINGTONE_SET", "com.dorvavex.bstgwanja.SetRingtoneService.ERROR");
        Audio457504 activity = Robolectric.buildActivity(Audio457504.class).setup().get();
        host.idle();
        return activity;
    }

    private void choose(Audio457504 activity, int position, String entry) {
        ScreenTest.openContextMenu(activity, position);
        ScreenTest.choose(activity, entry);
        host.idle();
    }

    /** The user's answer to the storage permission request, delivered as Android does. */
    private void answer(Audio457504 activity, boolean grant) {
        // Answers the last activity started for a result; the extras carry one permission name and
        // one matching grant result, so names and results line up by index.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.idle();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the text view of the dialog's message, read as a String.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachTypeIsCopiedAddedToTheMediaStoreAndSet() {
        Audio457504 activity = open(true, true);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Row 1 holds Tone E and row 0 Tone A; each pass checks that the default sound for its
        // type points to a media store row whose file lies in the matching public folder.
        for (int i = 0; i < 3; i++) {
            choose(activity, i == 1 ? 1 : 0, entries[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // The projection order fixes the indexes read below: 0 is the file path, 1 the type
            // flag and 2 the title.
            try (Cursor row = host.app.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA, flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(folders[i], copy.getParentFile().getName());
                assertTrue(copy.getName().startsWith(i == 1 ? "tone_e" : "tone_a"));
                // The copy must match the expected size, so a partial copy fails here.
                assertEquals(132344, copy.length());
                assertEquals(1, row.getInt(1));
                assertEquals(i == 1 ? "Tone E" : "Tone A", row.getString(2));
            }
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void aFailedCopyIsAnError() {
        Audio457504 activity = open(true, true);
        // Setting the remote track at row 2 ends in ERROR, leaves the alarm default unset and
        // sends no insert to the content resolver.
        choose(activity, 2, "Set as alarm sound");
        assertEquals(List.of("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(0, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void settingsNotWritableAsksAndCarriesOnAfterTheSettingsScreen() {
        Audio457504 activity = open(false, true);
        choose(activity, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, allow this app to change system settings.", message(dialog));
        // Confirming opens the system screen that manages write settings for this package; the op
        // is allowed before the result returns, so the activity carries on and sets the ringtone.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dorvavex.bstgwanja", settings.getDataString());
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void storagePermissionIsRequestedOrExplainedAndADenialStops() {
        Audio457504 activity = open(true, false);
        choose(activity, 0, "Set as notification sound");
        // A direct request uses code 2 and a request after the rationale dialog uses code 3.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial leaves results empty: nothing is set and no error is broadcast.
        answer(activity, false);
        assertEquals(List.of(), results);

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(activity, 0, "Set as alarm sound");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, allow this app to save files to storage.", message(dialog));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, true);
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndMissingStorageAreRefused() {
        // Storage is not granted here, so each choice below passes through a granted answer before
        // the check that refuses it.
        Audio457504 activity = open(true, false);
        // Row 3 is the live stream, which is refused with a toast naming the sound type.
        choose(activity, 3, "Set as notification sound");
        answer(activity, true);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        choose(activity, 0, "Set as ringtone");
        // The phone type is set to none after choosing but before the answer, so the refusal
        // follows the answer, and the next menu for row 0 drops the ringtone entry.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(activity, true);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(!ScreenTest.openContextMenu(activity, 0).contains("Set as ringtone"));

        // With storage unmounted, the entry is picked from the menu the previous assertion left
        // open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ScreenTest.choose(activity, "Set as alarm sound");
        answer(activity, true);
        assertEquals("Storage isn't available, so the alarm sound can't be set.", ShadowToast.getTextOfLatestToast());
        // Results stays empty because none of the refused cases sends a result broadcast.
        host.idle();
        assertEquals(List.of(), results);
    }
}
