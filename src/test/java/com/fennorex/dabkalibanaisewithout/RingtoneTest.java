/*
 * Robolectric tests for setting a page's track as ringtone, notification or alarm sound from its
 * context menu, and for sharing a row. Each test builds a page activity from its class name, picks
 * a context-menu item by row position and group id, then checks the last broadcast action, the
 * default sound URIs in RingtoneManager, dialogs, started intents and toasts. setUp creates a
 * fresh Host, mounts external storage, and grants both storage and write-settings, so each test
 * only takes away what it means to test. Tests that change a default sound or a permission inside
 * the page loop put it back before the next page.
 */
package com.fennorex.dabkalibanaisewithout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Both page activity class names; every UI test runs its checks once for each of them.
     */
    private static final String[] PAGES = {"Audio95203", "Audio95204"};
    /**
     * Context-menu group ids for ringtone, notification and alarm, paired by index with TYPES; the
     * share test uses group 4 directly.
     */
    private static final int[] GROUPS = {1, 2, 3};
    /**
     * Default-sound types in the same order as GROUPS, so choosing GROUPS[i] is checked against
     * the default for TYPES[i].
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * SetRingtoneService's broadcast actions are this prefix plus a suffix such as RINGTONE_SET or
     * ERROR; the same prefix names the extras handed to the service.
     */
    private static final String PREFIX = "com.fennorex.dabkalibanaisewithout.SetRingtoneService.";

    /**
     * Replaced before every test; its app field is the application that all shadows below are set
     * on.
     */
    private Host host;

    @Before
    public void setUp()
    {
        host = new Host();
        // Mounted storage and a granted permission are the starting state; the storage and
        // permission tests switch them off and restore them inside their loops.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings starts allowed, so a sound can be set without the settings screen unless
        // a test denies it.
        allowWriteSettings(true);
    }

    /**
     * Sets this process's WRITE_SETTINGS app-op to MODE_ALLOWED when true or MODE_ERRORED when
     * false; the test that denies it expects the settings screen to be requested.
     */
    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The page name is appended to the package to find the activity class, so PAGES entries must
     * be activity class names there; host.deliver() runs right after setup, before the test looks
     * at the activity.
     */
    private Activity open(String page) throws Exception
    {
        Activity activity = Robolectric.buildActivity(Class.forName("com.fennorex.dabkalibanaisewithout." + page).asSubclass(Activity.class)).setup().get();
        host.deliver();
        return activity;
    }

    /**
     * Hands the page a menu item built by Host.trackMenu for the row position and group id, then
     * calls host.deliver() so the checks that follow run after it.
     */
    private void choose(Activity activity, int position, int group) throws Exception
    {
        activity.onContextItemSelected(Host.trackMenu(activity, position, group));
        host.deliver();
    }

    /**
     * Reads index size - 1, so it throws IndexOutOfBoundsException if the app has sent no
     * broadcast yet.
     */
    private String lastAnswer()
    {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void eachSoundKindMakesTheTrackTheDefault() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page);
            // For i = 0, 1, 2 this chooses rows 0, 1, 0 with groups 1, 2, 3, so ringtone and alarm
            // use the first track and notification the second; each must broadcast RINGTONE_SET
            // and leave a default URI for TYPES[i].
            for (int i = 0; i < 3; i++)
            {
                choose(activity, i % 2, GROUPS[i]);
                assertEquals(PREFIX + "RINGTONE_SET", lastAnswer());
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[i]));
            }
            // Index 0 of the page's own track_files array is row 0, the track set as ringtone when
            // i was 0.
            String file = host.app.getResources().getStringArray(page.equals("Audio95203") ? R.array.Audio95203_track_files : R.array.Audio95204_track_files)[0];
            // The content behind the ringtone URI must equal the bundled asset at page/file byte
            // for byte.
            try (InputStream copy = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[0]));
                 InputStream track = host.app.getAssets().open(page + "/" + file))
            {
                assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForFirst() throws Exception
    {
        // With write-settings denied, each choice first shows a confirm dialog whose positive
        // button must start the system settings screen for a result.
        allowWriteSettings(false);
        for (String page : PAGES)
        {
            Activity activity = open(page);
            // First pass the user comes back without the permission and nothing is set; second
            // pass it is granted and RINGTONE_SET follows.
            for (boolean granted : new boolean[]{false, true})
            {
                choose(activity, 0, 2);
                AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.deliver();
                Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                // The mode changes before the result arrives, as if the user had toggled it on the
                // settings screen.
                allowWriteSettings(granted);
                shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
                host.deliver();
                // Granted: the last broadcast must be RINGTONE_SET; denied: the notification
                // default must still be null.
                assertEquals(granted ? PREFIX + "RINGTONE_SET" : null, granted ? lastAnswer() : RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            }
            // Clears what the granted pass set and denies again, so the next page starts from the
            // same state.
            RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION, null);
            allowWriteSettings(false);
        }
    }

    @Test
    public void withoutStoragePermissionItIsRequestedWithTheRationaleWhenAsked() throws Exception
    {
        // With the storage permission withdrawn, the alarm group (3) must request it with request
        // code 3, and refusing must leave the alarm default unset.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String page : PAGES)
        {
            Activity activity = open(page);
            choose(activity, 0, 3);
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
            host.answerPermissions(activity, false);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

            // With the rationale flag on, a dialog comes first; its positive button leads to the
            // same request, and granting it sets the alarm.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            choose(activity, 0, 3);
            ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.deliver();
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
            host.answerPermissions(activity, true);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            // Rationale, permission and alarm default are put back for the next page.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, null);
        }
    }

    @Test
    public void streamsPhonesWithoutTelephonyAndMissingStorageAreRefused() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page);
            // A row whose source is a web URL is a live stream and must be refused for
            // notification with a toast.
            host.loaded(page, Host.playlist(page, "http://example.invalid/live"));
            choose(activity, 0, 2);
            assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

            host.loaded(page, Host.playlist(page, "dabke_intro.wav"));
            // With no phone type, Host.trackMenu is expected to return null for row 0's ringtone
            // group.
            shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(Host.trackMenu(activity, 0, 1));
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A ringtone asked for before the permission: it is refused once the permission comes.
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            activity.onContextItemSelected(ringtone);
            host.answerPermissions(activity, true);
            assertEquals("This device can't use a ringtone", ShadowToast.getTextOfLatestToast());
            // Permission and phone type are restored before the storage check, so only the
            // unmounted state can make the alarm fail.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // Unmounted storage makes the alarm choice fail with a toast; mounted is restored for
            // the next page.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(activity, 0, 3);
            assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void shareSendsTheRowsTrackOrThePageTitle() throws Exception
    {
        for (String page : PAGES)
        {
            Activity activity = open(page);
            // With no row chosen, the options-menu share text is built from the activity title.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertEquals("Listening to " + activity.getTitle(), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // Row 0 gets artist and year, so its text reads title (artist, year) then URL; row 1
            // has an empty title, so its text is only the URL.
            Playlist playlist = Host.playlist(page, "http://example.invalid/a.mp3", "http://example.invalid/b.mp3");
            playlist.getItem(0).artist = "Fairuz";
            playlist.getItem(0).year = "1970";
            playlist.getItem(1).title = "";
            host.loaded(page, playlist);
            choose(activity, 0, 4);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Track 0 (Fairuz, 1970) http://example.invalid/a.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
            choose(activity, 1, 4);
            assertEquals("Listening to http://example.invalid/b.mp3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theServiceAnswersErrorForAnUnreadableSourceOrNoStorage() throws Exception
    {
        // Drives the service directly with its three extras; the item names a file the service
        // can't read, so it must answer ERROR.
        Intent intent = new Intent(host.app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "gone.wav", StreamType.FILE))
            .putExtra(PREFIX + "AUDIO_FOLDER", "Audio95203")
            .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Host.handle(intent);
        assertEquals(PREFIX + "ERROR", lastAnswer());

        // With storage unmounted even the intro track fails, and the alarm default stays null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Intro", "", "dabke_intro.wav", StreamType.FILE));
        Host.handle(intent);
        assertEquals(PREFIX + "ERROR", lastAnswer());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
