/*
 * Connects the Unity game to the ULUManager SDK and to a few device features, and acts as the
 * app's main activity. Unity calls the static methods with JSON strings. They build ULURole and
 * ULUOrder objects for login, logout, payment, product lookup, event tracking and the service
 * screens. Results go back to Unity through UnitySendMessage to the object named in
 * gameObjectName. Every activity lifecycle hook, and activity and permission results, are passed
 * on to ULUManager. Unity can also open the gallery, schedule notifications through FMNotify and
 * read the volume, IP and country through FMUtil. The static Instance is set in onCreate, and the
 * listener and most static entry points read it, so onCreate must run before they are used.
 */
package com.zenretor.Fortress.androidPlugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULUProduct;
import com.mitetor.Bean.ULURole;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate and never cleared. Callbacks and static entry points read gameObjectName
     * through it, and the gallery call also uses its fmGallery.
     */
    public static FMActivity Instance = null;
    public static final String TAG = "UnityAndroidPlugin";
    /**
     * The Unity game object that receives every UnitySendMessage sent from this class. It is set
     * to "NativeManager" in onCreate.
     */
    private String gameObjectName;

    //MiteTor
    private static final String ServerId = "1";
    /**
     * ServerId and ServerName are fixed. Every ULURole built in this class gets these values, and
     * also VIP level 1.
     */
    private static final String ServerName = "C7";  //游戏角色所属服务器
    /**
     * A single listener serves both init and logout. It reports to Unity as LoginResult, carrying
     * JSON or an empty string, and as LogoutResult, carrying "success" or "fail". An init failure
     * only shows a toast, and an init success does nothing.
     */
    public static ULUListener uluListener = new ULUListener() {
        @Override
        public void onInitSuccess() {
        }

        @Override
        public void onInitFail(String s) {
            Toast.makeText(Instance, "Init fail ---" + s, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginFail(String s) {
            // Unity treats an empty LoginResult as failure, as opposed to the JSON object sent on
            // success.
            UnityPlayer.UnitySendMessage(Instance.gameObjectName, "LoginResult", "");
        }

        @Override
        public void onLoginSuccess(ULUUser uluUser) {
            String uid = uluUser.getUid();
            String token = uluUser.getToken();

            // The payload is {"uid":...,"token":...,"env":...}, with env read through
            // getResources().getString. If a put throws, the object built so far is still sent.
            JSONObject jsonRetObject = new JSONObject();
            try {
                jsonRetObject.put("uid", uid);
                jsonRetObject.put("token", token);
                jsonRetObject.put("env", Instance.getResources().getString(R.string.ulu_env));
                Log.d(TAG, "ULU_ENV - " + Instance.getResources().getString(R.string.ulu_env));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "uid - " + uid + " token - " + token);
            UnityPlayer.UnitySendMessage(Instance.gameObjectName, "LoginResult", jsonRetObject.toString());
        }

        @Override
        public void onLogoutFail(String s) {
            Toast.makeText(Instance, "onLogoutFail", Toast.LENGTH_SHORT).show();
            UnityPlayer.UnitySendMessage(Instance.gameObjectName, "LogoutResult", "fail");
        }

        @Override
        public void onLogoutSuccess() {
            Toast.makeText(Instance, "onLogoutSuccess", Toast.LENGTH_SHORT).show();
            UnityPlayer.UnitySendMessage(Instance.gameObjectName, "LogoutResult", "success");
        }
    };


    //For Gallery
    private FMGallery fmGallery = new FMGallery();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // UnitySendMessage delivers by game object name, so this string must match the name of the
        // object in the Unity scene.
        Instance.gameObjectName = "NativeManager";

        //miteTor init
        ULUManager.getInstance().ULUOnCreat(Instance);
        //Register Notification Channel For Android 8.0+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26, which is why this call is guarded.
            // FMNotify sets the same channel id on notifications it builds on those versions.
            FMNotify.CreateNotificationChannel();
        }
        // The outcome of init arrives later through onInitSuccess or onInitFail on uluListener,
        // not as a return value.
        ULUManager.getInstance().init(this, "ULU_APP_ID", uluListener);
    }

    /**
     * Each lifecycle override from here through onDestroy calls super first and then passes this
     * activity to the matching ULUManager hook. This keeps the SDK in step with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ULUManager.getInstance().ULUOnStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ULUManager.getInstance().ULUOnStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ULUManager.getInstance().ULUOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ULUManager.getInstance().ULUOnResume(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ULUManager.getInstance().ULUOnDestory(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  // must
        Log.d(TAG, "Method Call - onActivityResult:: RequestCode - " + requestCode + " ResultCode - " + resultCode);

        // Request code 100 comes only from UnityCallOpenGallery. Every other code is treated as an
        // SDK result and passed to ULUManager.
        switch (requestCode) {
            case PICK_FROM_ALBUM:
                //갤러리 이미지를 선택한 이벤트
                this.fmGallery.OnResultOpenGallery(requestCode, resultCode, data);
                // GetGalleryPath is sent after every gallery result, including non-OK result
                // codes. It carries whatever GetImagePath returns once OnResultOpenGallery has
                // seen the result code.
                UnityPlayer.UnitySendMessage(gameObjectName, "GetGalleryPath", this.fmGallery.GetImagePath());
                break;
            default:
                ULUManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Expects JSON with username, uid, eventKey and eventValue. eventValue is itself a JSON string
     * whose values are copied into the map as strings. For example, "{\"level\":5}" gives the map
     * {level:"5"}, because getString turns the number into text.
     */
    public static void EventCall(String strJson) {
        ULURole role = new ULURole();
        Map<String, Object> map = new HashMap<>();
        String eventKey=null;
        try {
            JSONObject jsonObject = new JSONObject(strJson);
            role.setRoleName(jsonObject.getString("username"));
            role.setRoleId(jsonObject.getString("uid"));
            eventKey=jsonObject.getString("eventKey");

            String eventValue=jsonObject.getString("eventValue");
            // An empty eventValue sends the event with an empty map.
            if(!eventValue.isEmpty()){
                JSONObject eventJson=new JSONObject(eventValue);
                Iterator<String> keys=eventJson.keys();
                while (keys.hasNext()){
                    String key=keys.next();
                    String value=eventJson.getString(key);
                    map.put(key,value);
                }
            }
        } catch (JSONException e) {
            // If parsing fails, fields read before the failure keep their values and eventKey may
            // still be null. The event is tracked anyway.
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }
        role.setServerName(ServerName);  //设置游戏内角色所属服务器
        role.setServerId(ServerId);
        role.setVipLevel(1);//玩家vip等级

        ULUManager.getInstance().uluTrackEvent(role,eventKey,map);

    }

    /**
     * Reads pid, extraData, username and uid from the JSON. Unity gets PayResult "success" or
     * "fail" only, and the SDK's failure strings are not passed on.
     */
    public static void GooglePay(String strJson){
        ULUOrder order = new ULUOrder();
        ULURole role = new ULURole();

        try {
            JSONObject jsonObject = new JSONObject(strJson);
            order.setUluProductId(jsonObject.getString("pid"));
            order.setExtraData(jsonObject.getString("extraData"));
            role.setRoleName(jsonObject.getString("username"));
            role.setRoleId(jsonObject.getString("uid"));
        }
        catch(JSONException e) {
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }

        role.setServerName(ServerName); // 设置游戏内角色所属服务器
        role.setServerId(ServerId);
        role.setVipLevel(1); //vip等级

        ULUManager.getInstance().pay(order, role, new ULUPayListenter() {
            @Override
            public void onPaySuccess(String s) {
                //支付成功
                UnityPlayer.UnitySendMessage(Instance.gameObjectName, "PayResult", "success");
            }
            @Override
            public void onPayFail(String s, String s1) {
                //支付失败
                UnityPlayer.UnitySendMessage(Instance.gameObjectName, "PayResult", "fail");
            }
        });
    }

    /**
     * Builds the same ULURole as EventCall and OpenUserCenter before opening the SDK's customer
     * service screen.
     */
    public static void OpenCustomerCenter(String strJson) {
        ULURole role = new ULURole();

        try {
            JSONObject jsonObject = new JSONObject(strJson);
            role.setRoleName(jsonObject.getString("username"));
            role.setRoleId(jsonObject.getString("uid"));
        }
        catch(JSONException e) {
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }

        role.setServerName(ServerName); // 设置游戏内角色所属服务器
        role.setServerId(ServerId);
        role.setVipLevel(1); //vip等级

        ULUManager.getInstance().openCustomerService(role);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // FMPermission.requestPermission uses request code 0, and its results also arrive here.
        // All of them go to ULUManager only.
        ULUManager.getInstance().ULUOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android calls attachBaseContext before onCreate, so ULUManager receives the base context
        // before ULUOnCreat runs.
        ULUManager.getInstance().ULUAttachBaseContext(base);
    }
    //end MiteTor


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Called from Unity
    public static void UnityCallRegistPush(String data) {
        // The JSON is passed on unchanged. FMNotify reads id, time, ticker, title and content from
        // it.
        FMNotify.Register(data);
    }

    public static void UnityCallCancelPush(String data) {
        FMNotify.Cancel(data);
    }

    public static void UnityCallOpenGallery() {
        // Using PICK_FROM_ALBUM as the request code sends the result to the gallery branch of
        // onActivityResult.
        FMActivity.Instance.startActivityForResult(FMActivity.Instance.fmGallery.OpenGallery(), PICK_FROM_ALBUM);
    }

    public static void UnityCallGetVolume() {
        // The volume is sent as text, so 0.5f arrives in Unity as "0.5".
        UnityPlayer.UnitySendMessage(Instance.gameObjectName, "AndroidCallGetVolume", Float.toString(FMUtil.GetVolume(UnityPlayer.currentActivity)));
    }

    public static void UnityCallGetIp() {
        UnityPlayer.UnitySendMessage(Instance.gameObjectName, "AndroidCallGetIp", FMUtil.GetIp(UnityPlayer.currentActivity));
    }

    public static void UnityCallGetCountry() {
        UnityPlayer.UnitySendMessage(Instance.gameObjectName, "AndroidCallGetCountry", FMUtil.GetCountry(UnityPlayer.currentActivity));
    }

    public static void UnityCallShowAd(String productName){
    }
    public static void UnityCallULULogin(String strJson){
        // The login result reaches Unity through the uluListener given to init, as LoginResult.
        ULUManager.getInstance().login();
    }
    public static void UnityCallULULogOut(){

        // The logout result arrives through onLogoutSuccess or onLogoutFail on the same listener.
        ULUManager.getInstance().logout(uluListener);

    }
    /**
     * Expects {"pid":["a","b"]} and replies with PayInfoResult
     * {"a":{"price":...,"currency":...},"b":{...}}. If parsing fails part way, the query still
     * runs with whatever ids were read.
     */
    public static void RequestProductQuery(String strJson) {
        ArrayList<String> skus = new ArrayList<>();

        try {

            JSONObject jsonObject = new JSONObject(strJson);

            JSONArray jsonarr = jsonObject.getJSONArray("pid");
            if (jsonarr != null) {
                for (int i = 0; i < jsonarr.length(); i++) {
                    skus.add(jsonarr.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "RequestProductQuery - " + skus);
        ULUManager.getInstance().getProductList(skus, new ULUGetProductListener() {
            @Override
            public void onQuerySuccess(List<ULUProduct> list) {
                //查询商品列表成功
                Log.d(TAG, "---------------onQuerySuccess-------------");
                JSONObject jsonProductPrices = new JSONObject();
                // The i-th returned product is stored under the i-th requested pid. This assumes
                // the SDK returns products in request order and returns no more of them than were
                // requested.
                for(int i = 0; i < list.size(); i++) {
                    JSONObject jo=new JSONObject();

                    ULUProduct uluProduct = list.get(i);
                    // Null products are left out of the reply, and a null price or currency
                    // becomes "", so Unity always sees both keys for each entry that is present.
                    if (uluProduct != null) {
                        try {
                            Object price = uluProduct.getPayAmount();
                            String currency = uluProduct.getPayCurrency();
                            if(price == null){
                                price = "";
                            }
                            jo.put("price", price);
                            if(currency == null) {
                                currency = "";
                            }
                            jo.put("currency", currency);

                            jsonProductPrices.put(skus.get(i), jo);

                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException");
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "PayInfoResult - " + jsonProductPrices.toString());
                UnityPlayer.UnitySendMessage(Instance.gameObjectName, "PayInfoResult", jsonProductPrices.toString());
            }
            // On failure only a toast is shown, and Unity receives no PayInfoResult.
            @Override
            public void onQueryFail(String s) {
                //查询商品失败
                Toast.makeText(Instance, "Query fail - " + s, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * The request code that onActivityResult matches in order to treat a result as a gallery pick.
     */
    private static final int PICK_FROM_ALBUM = 100;
    /**
     * Builds the same ULURole as the other SDK calls, with ServerName, ServerId and VIP level 1,
     * then opens the SDK user center.
     */
    public static void OpenUserCenter(String strJson) {
        ULURole role = new ULURole();
        try {
            JSONObject jsonObject = new JSONObject(strJson);
            role.setRoleName(jsonObject.getString("username"));
            role.setRoleId(jsonObject.getString("uid"));
        }
        catch(JSONException e) {
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }
        role.setServerName(ServerName); // 设置游戏内角色所属服务器
        role.setServerId(ServerId);
        role.setVipLevel(1); //vip等级
        Log.d(TAG, "OpenUserCenter");
        ULUManager.getInstance().openUserCenter(role);

    }

    private static final int CROP_FROM_ALBUM = 101;
}
