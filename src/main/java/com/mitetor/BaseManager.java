/*
 * Account side of the SDK: init records the activity, app id and listener, and succeeds only with
 * a non-empty app id, which login requires. login, logout and events post JSON through ServerCall
 * to SdkUtils.SERVER_URL plus a path. The request runs on the background thread, and the reply
 * comes back on the main thread through onPostExecute to a ServerAnswer. The signed-in ULUUser is
 * set by a successful login, cleared by a successful logout, and supplies the uid for events and
 * for the browser pages.
 */
package com.mitetor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULURole;
import com.mitetor.Bean.ULUUser;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.utils.Logger;
import com.mitetor.utils.SdkUtils;
import com.zenretor.Fortress.google.resources.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's account side: init, login and logout at the ULU server, events, and the server's user
 * and customer-service pages. Server calls run off the main thread; listeners are called on it.
 */
public abstract class BaseManager {

    private static final String TAG = "ULUManager";

    protected Activity activity;
    protected String appId;
    protected ULUListener pluginListener;
    protected ULUOrder order;
    protected ULURole role;
    protected ULUPayListenter payListener;
    protected ActivityResultHandler resultHandler;
    protected ActivityResultHandler secondaryResultHandler;

    /**
     * Only login checks this; logout, events and pages do not.
     */
    private boolean initialized = false;
    private ULUUser user;

    /** Takes the activity results that are not the SDK's own. */
    public interface ActivityResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public void init(Activity activity, String appId, ULUListener pluginListener) {
        this.activity = activity;
        this.appId = appId;
        this.pluginListener = pluginListener;
        // The crash handler is set up before the app id is checked, so it runs even when init
        // fails.
        CrashHandler.getInstance().init(activity);

        // A null or empty appId makes init fail, and every later login reports "not init".
        initialized = appId != null && !appId.isEmpty();
        if (initialized) {
            pluginListener.onInitSuccess();
        } else {
            pluginListener.onInitFail("no appId");
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Signs in this device's account; a new token each time.
     */
    public void login() {
        if (!initialized) {
            pluginListener.onLoginFail("not init");
            return;
        }
        // A null adId or device id drops its key from the body, since json() leaves out null
        // values.
        JSONObject body = json("appId", appId,
                "device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                "adId", SdkUtils.getAdId());
        new ServerCall("/login", body, new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject reply, String error) {
                if (reply == null) {
                    pluginListener.onLoginFail(error);
                    return;
                }
                // Missing "uid" or "token" keys become empty strings through optString, so a reply
                // of {} still counts as a login.
                user = new ULUUser(reply.optString("uid"), reply.optString("token"));
                pluginListener.onLoginSuccess(user);
            }
        }).execute();
    }

    /**
     * Reports to the listener passed in, not to pluginListener; user is read here and is null
     * until a login succeeds.
     */
    public void logout(final ULUListener listener) {
        if (user == null) {
            listener.onLogoutFail("not logged in");
            return;
        }
        new ServerCall("/logout", json("appId", appId, "token", user.getToken()), new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject reply, String error) {
                if (reply == null) {
                    listener.onLogoutFail(error);
                    return;
                }
                // The user is cleared only after the server agrees, so a failed logout leaves the
                // session in place.
                user = null;
                listener.onLogoutSuccess();
            }
        }).execute();
    }

    /**
     * role must not be null. A failed event is only logged, with no listener call.
     */
    public void uluTrackEvent(ULURole role, String eventKey, Map<String, Object> params) {
        JSONObject body = json("appId", appId, "uid", uid(), "eventKey", eventKey,
                "params", new JSONObject(params), "role", json("roleId", role.getRoleId(),
                        "roleName", role.getRoleName(), "serverId", role.getServerId(),
                        "serverName", role.getServerName(), "vipLevel", role.getVipLevel()));
        new ServerCall("/event", body, new ServerAnswer() {
            @Override
            public void onAnswer(JSONObject reply, String error) {
                if (reply == null) {
                    Logger.getInstance().e(TAG, "event not sent: " + error);
                }
            }
        }).execute();
    }

    public void openUserCenter(ULURole role) {
        openPage("/user-center", role);
    }

    public void openCustomerService(ULURole role) {
        openPage("/customer-service", role);
    }

    /** Opens the server's page for this user and role in the browser. */
    private void openPage(String page, ULURole role) {
        // The page URL is SERVER_URL plus the path, with the values encoded as query parameters;
        // serverName and vipLevel are not sent.
        Uri uri = Uri.parse(SdkUtils.SERVER_URL + page).buildUpon()
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("uid", uid())
                .appendQueryParameter("roleId", role.getRoleId())
                .appendQueryParameter("roleName", role.getRoleName())
                .appendQueryParameter("serverId", role.getServerId())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private String uid() {
        // Before login the uid is "", so requests still carry the key with an empty value.
        return user == null ? "" : user.getUid();
    }

    public boolean isEvnTest() {
        return "test".equals(activity.getString(R.string.ulu_env));
    }

    public void ULUOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void ULUOnDestory(Activity activity) {

    }

    /** Builds an object from key, value pairs; a null value leaves its key out. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Logger.getInstance().e(TAG, e.toString());
        }
        return object;
    }

    /** The server's reply, or null and the reason it failed. */
    private interface ServerAnswer {
        void onAnswer(JSONObject reply, String error);
    }

    /** Posts a JSON body to the ULU server; an answer other than 200 is a refusal. */
    private static class ServerCall extends AsyncTask<Void, Void, JSONObject> {
        private final String path;
        private final JSONObject body;
        private final ServerAnswer answer;
        private String error;

        ServerCall(String path, JSONObject body, ServerAnswer answer) {
            this.path = path;
            this.body = body;
            this.answer = answer;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(SdkUtils.SERVER_URL + path).openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();

                int code = connection.getResponseCode();
                // A reply other than 200 is read from the error stream and must still be JSON for
                // the error to come from it.
                InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                reader.close();
                // A body that is not JSON throws, so the exception text becomes the error.
                JSONObject reply = new JSONObject(text.toString());
                if (code != HttpURLConnection.HTTP_OK) {
                    // The server's "error" field is used if present, otherwise "refused".
                    error = reply.optString("error", "refused");
                    return null;
                }
                return reply;
            } catch (Exception e) {
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // A null reply means failure, and then error holds the reason.
            answer.onAnswer(reply, error);
        }
    }
}
