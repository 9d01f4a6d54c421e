/*
 * Tests the ULU SDK manager through the Unity-facing FMActivity calls: login and logout results,
 * events and centre pages against the game's ULU server, fetching the advertising id over a bound
 * service, and the crash handler. Each test builds a fresh Game. What reached Unity is read from
 * UnityPlayer.messages, what reached the server from game.ulu, and the pages opened from
 * game.opened.
 */
package com.mitetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.vending.billing.PlayBillingStandIn;
import com.mitetor.uluinterface.AdIdListener;
import com.mitetor.utils.SdkUtils;
import com.unity3d.player.UnityPlayer;
import com.zenretor.Fortress.androidPlugin.FMActivity;
import com.zenretor.Fortress.example.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standins.UluServer;

@RunWith(RobolectricTestRunner.class)
public class ULUManagerTest {
    /**
     * Role fields in the form the Unity calls send them; the manager turns username and uid into
     * roleName and roleId.
     */
    private static final String ROLE = "{\"username\":\"Hero\",\"uid\":\"r1\"}";

    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game(null, new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Logs in and parses the JSON between "NativeManager.LoginResult(" and the closing bracket. A
     * failed login leaves nothing between them.
     */
    private JSONObject login() throws Exception {
        game.call("FMActivity.UnityCallULULogin {}");
        String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return new JSONObject(message.substring("NativeManager.LoginResult(".length(), message.length() - 1));
    }

    @Test
    public void loginGivesTheAccountAndTheEnvironment() throws Exception {
        JSONObject user = login();
        assertEquals("ulu1", user.getString("uid"));
        assertTrue(user.getString("token").length() > 0);
        assertEquals("test", user.getString("env"));
    }

    @Test
    public void aLoginTheServerRefusesOrBeforeInitFails() throws Exception {
        // A server started for another app id, so it refuses this game's login.
        UluServer other = (UluServer) new UluServer("OTHER_APP").start();
        SdkUtils.SERVER_URL = other.url();
        game.call("FMActivity.UnityCallULULogin {}");
        other.stop();
        assertEquals("NativeManager.LoginResult()", UnityPlayer.messages.get(0));

        // An empty appId fails init with a toast, and a login after it is refused as well.
        ULUManager.getInstance().init(game.activity, "", FMActivity.uluListener);
        assertEquals("Init fail ---no appId", ShadowToast.getTextOfLatestToast());
        game.call("FMActivity.UnityCallULULogin {}");
        assertEquals("NativeManager.LoginResult()", UnityPlayer.messages.get(1));
    }

    @Test
    public void logoutEndsTheSessionAndFailsWithNobodyLoggedIn() throws Exception {
        login();
        game.call("FMActivity.UnityCallULULogOut");
        // This is index 1 because the login's result is message 0.
        assertEquals("NativeManager.LogoutResult(success)", UnityPlayer.messages.get(1));
        assertEquals("onLogoutSuccess", ShadowToast.getTextOfLatestToast());

        // A second logout, with the session already ended, fails.
        game.call("FMActivity.UnityCallULULogOut");
        assertEquals("NativeManager.LogoutResult(fail)", UnityPlayer.messages.get(2));
        assertEquals("onLogoutFail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEventReachesTheServerWithItsParamsAndRole() throws Exception {
        login();
        // eventValue is itself a JSON string, and the event carries it as the params object.
        game.call("FMActivity.EventCall {\"username\":\"Hero\",\"uid\":\"r1\",\"eventKey\":\"level_up\",\"eventValue\":\"{\\\"level\\\":\\\"5\\\"}\"}");

        JSONObject event = game.ulu.events.get(0);
        assertEquals("level_up", event.getString("eventKey"));
        assertEquals("ulu1", event.getString("uid"));
        assertEquals("5", event.getJSONObject("params").getString("level"));
        JSONObject role = event.getJSONObject("role");
        assertEquals("r1", role.getString("roleId"));
        assertEquals("Hero", role.getString("roleName"));
        // Neither the server name nor the VIP level is in the call's JSON, yet both reach the
        // event.
        assertEquals("C7", role.getString("serverName"));
        assertEquals(1, role.getInt("vipLevel"));
    }

    @Test
    public void theCentresOpenTheServersPagesForTheRoleAndUser() throws Exception {
        login();
        game.call("FMActivity.OpenUserCenter " + ROLE);
        game.call("FMActivity.OpenCustomerCenter " + ROLE);

        Uri user = game.opened.get(0).getData();
        assertEquals(Intent.ACTION_VIEW, game.opened.get(0).getAction());
        // The part before the query string must be the server's user-center page. The query
        // carries the role and the logged-in uid.
        assertEquals(game.ulu.url() + "/user-center", user.toString().substring(0, user.toString().indexOf('?')));
        assertEquals("r1", user.getQueryParameter("roleId"));
        assertEquals("ulu1", user.getQueryParameter("uid"));
        assertEquals("/customer-service", game.opened.get(1).getData().getPath());
    }

    /**
     * Routes a bind to the advertising id service to the given binder, then idles the main looper
     * so the listener runs before unbinding. Returns null if neither callback ran.
     */
    private String adId(IBinder service) {
        Intent start = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(game.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName("com.google.android.gms", "AdIdService"), service);
        final String[] got = new String[1];
        AdIdManager.getInstance().bind(game.activity, new AdIdListener() {
            @Override
            public void onGetSuccess(String adId) {
                got[0] = adId;
            }

            @Override
            public void onGetFail(String reason) {
                got[0] = "fail " + reason;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        AdIdManager.getInstance().unbind();
        return got[0];
    }

    @Test
    public void theAdvertisingIdIsFetchedAndKept() {
        // game.adIds is the binder that answers with its own id.
        assertEquals(game.adIds.id, adId(game.adIds));
        assertEquals(game.adIds.id, SdkUtils.getAdId());
    }

    @Test
    public void aFailedAdvertisingIdRequestIsReportedAndKeepsNoId() {
        SdkUtils.setAdId("kept");
        // A binder whose transaction throws; the listener gets the exception's message.
        assertEquals("fail gone", adId(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("gone");
            }
        }));
        // A binder that writes an exception into its reply, which the caller reads back as a
        // failure.
        assertEquals("fail no id", adId(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeException(new IllegalStateException("no id"));
                return true;
            }
        }));
        // Neither failure clears an id that was kept earlier.
        assertEquals("kept", SdkUtils.getAdId());
    }

    @Test
    public void anUncaughtExceptionIsLoggedToastedInTheTestEnvironmentAndHandedOn() throws Exception {
        // Game start has already made CrashHandler the default handler.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        final List<Throwable> handedOn = new ArrayList<>();
        // A collector becomes the default before init, and the crash must still reach it after
        // init has run twice.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(game.activity);
        CrashHandler.getInstance().init(game.activity);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();

        // The crash message is logged under ULUCrashHandler and shown as a toast, as well as
        // handed on.
        assertEquals("boom", ShadowLog.getLogsForTag("ULUCrashHandler").get(0).msg);
        assertTrue(ShadowToast.showedToast("boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
