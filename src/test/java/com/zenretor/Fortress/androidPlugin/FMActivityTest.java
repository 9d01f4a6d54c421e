/*
 * Tests the FMActivity Unity plugin through a Game rooted in a temporary gallery folder: start-up,
 * scheduled pushes, the gallery pick, device info, permission dialogs and the FMUtil file helpers.
 * Calls go in through game.call as "Class.method args" strings. Results are read from
 * UnityPlayer.messages, the pages in game.opened, and Robolectric shadows of the system services.
 */
package com.zenretor.Fortress.androidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.mitetor.CrashHandler;
import com.unity3d.player.UnityPlayer;
import com.zenretor.Fortress.example.Game;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FMActivityTest {
    /**
     * Handed to Game as the gallery root. Tests add image files to it, and TemporaryFolder removes
     * it after each test.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();
    private Game game;
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        game = new Game(gallery.getRoot(), new PlayBillingStandIn(app));
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Every notification posted so far, read from the shadow of the notification service.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startMakesTheChannelAndInitsTheSdkWithItsCrashHandler() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel exists as soon as the game has started, before any push.
        assertNotNull(manager.getNotificationChannel("FMChannel"));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(game.activity, FMActivity.Instance);
    }

    @Test
    public void aPushThatIsStillSetIsShownOnceThePlayerLeaves() throws Exception {
        game.call("FMActivity.UnityCallRegistPush {\"id\":1,\"time\":60,\"ticker\":\"t\",\"title\":\"Energy full\",\"content\":\"Come back\"}");
        game.call("FMActivity.UnityCallRegistPush {\"id\":2,\"time\":90,\"ticker\":\"t\",\"title\":\"Gift\",\"content\":\"Waiting\"}");
        // Cancelling id 2 before leaving must keep it from being shown, while id 1 stays set.
        game.call("FMActivity.UnityCallCancelPush {\"id\":2}");
        // Pushes are shown only once the player leaves; the next test covers a push firing while
        // the game is in front.
        game.leave();

        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Energy full", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.push, shown.getSmallIcon().getResId());
        assertEquals("FMChannel", shown.getChannelId());
        // Tapping the notification opens FMActivity again.
        assertEquals(FMActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushFiringWhileTheGameIsInFrontShowsNothing() throws Exception {
        game.call("FMActivity.UnityCallRegistPush {\"id\":1,\"time\":60,\"ticker\":\"t\",\"title\":\"Energy full\",\"content\":\"Come back\"}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires push 1's alarm while the game is still in front.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Asserts only after Game.settle, so any work the alarm starts has finished.
        Game.settle();

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theGalleryGivesThePathOfThePickedImageOrNothingWhenCancelled() throws Exception {
        // The folder is still empty here, so Unity gets an empty path.
        game.call("FMActivity.UnityCallOpenGallery");
        File older = gallery.newFile("older.png");
        File newer = gallery.newFile("newer.png");
        // Moves the older file's time far back, so newer.png is the latest image and the one
        // picked.
        assertTrue(older.setLastModified(1_000_000L));
        game.call("FMActivity.UnityCallOpenGallery");

        // Message 0 comes from the first open, and message 1 from the second.
        assertEquals("NativeManager.GetGalleryPath()", UnityPlayer.messages.get(0));
        assertEquals("NativeManager.GetGalleryPath(" + newer.getAbsolutePath() + ")", UnityPlayer.messages.get(1));
    }

    @Test
    public void volumeIpAndCountryReachUnity() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
        game.call("FMActivity.UnityCallGetVolume");
        game.call("FMActivity.UnityCallGetIp");
        game.call("FMActivity.UnityCallGetCountry");

        // The volume goes to Unity as the ring volume over its maximum; for example, 2 over a
        // maximum of 7 sends 0.2857143.
        float ratio = 2f / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals("NativeManager.AndroidCallGetVolume(" + ratio + ")", UnityPlayer.messages.get(0));
        // Any dotted four-number address passes, since the value depends on the machine running
        // the test.
        assertTrue(UnityPlayer.messages.get(1).matches("NativeManager\\.AndroidCallGetIp\\(\\d+\\.\\d+\\.\\d+\\.\\d+\\)"));
        // The country is the SIM's country code, as set on the telephony shadow.
        assertEquals("NativeManager.AndroidCallGetCountry(kr)", UnityPlayer.messages.get(2));
    }

    @Test
    public void permissionsAreAskedForAndTheDialogAndNoticeLeadToTheSettings() throws Exception {
        assertEquals(false, game.call("FMPermission.hasPermission android.permission.CAMERA"));
        game.call("FMPermission.requestPermission android.permission.CAMERA");
        // The request is recorded on the activity's shadow with exactly that one permission.
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, shadowOf(game.activity).getLastRequestedPermission().requestedPermissions);

        game.call("FMPermission.makeDialogBox Denied");
        // SETTINGS opens this app's details page as a new task.
        game.call("Player.tap SETTINGS");
        Intent settings = game.opened.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        game.call("FMPermission.makeDialogBox Denied");
        game.call("Player.tap IGNORE");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // IGNORE only closes the dialog; nothing more was opened.
        assertEquals(1, game.opened.size());

        game.call("FMPermission.makeNotice");
        game.call("Player.tap Settings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, game.opened.get(1).getAction());
        game.call("Player.tap Exit");
        // Exit in the notice finishes the activity.
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void fmUtilFindsCopiesAndReadsFiles() throws Exception {
        File older = gallery.newFile("a.png");
        File newer = gallery.newFile("b.png");
        // loadFileAsString leaves out the three bytes before 'hi', as the assert on the read text
        // expects.
        Files.write(older.toPath(), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'});
        assertTrue(older.setLastModified(1_000_000L));

        // GetImageFile picks the file with the latest time, which is b.png.
        assertEquals(newer, game.call("FMUtil.GetImageFile"));
        assertEquals(older.getAbsolutePath(), game.call("FMUtil.GetRealPathFromURI content://media/external/images/media/1"));
        // A media id with no file gives null.
        assertNull(game.call("FMUtil.GetRealPathFromURI content://media/external/images/media/9"));
        assertEquals("hi", game.call("FMUtil.loadFileAsString " + older));
        File copy = new File(gallery.getRoot(), "copy");
        assertEquals(true, game.call("FMUtil.CopyFile " + older + " " + copy));
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(copy.toPath()));
        // A missing source makes CopyFile report false.
        assertEquals(false, game.call("FMUtil.CopyFile " + new File(gallery.getRoot(), "none") + " " + copy));
        Uri crop = (Uri) game.call("FMUtil.CreateSaveCropFile");
        assertEquals("kr.co.ccr.www.fmlib", crop.getAuthority());
        // The crop file is named tmp_, then digits, then .png.
        assertTrue(crop.getLastPathSegment().matches("tmp_\\d+\\.png"));
        // Each byte becomes two upper-case hex digits with any leading zero kept: 0x0A gives "0A",
        // and the signed byte 0xFF reads as "FF".
        assertEquals("0AFF", FMUtil.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        // The accented e encodes to two UTF-8 bytes, C3 A9.
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xA9}, FMUtil.getUTF8Bytes("\u00e9"));
        // The app counts as running while the game's activity is up.
        assertEquals(true, game.call("FMUtil.isAppRunning"));
    }
}
