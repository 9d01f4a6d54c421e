/*
 * Bridges a Unity game to Login with Amazon through a headless fragment attached to Unity's
 * current activity. On start it tries to fetch a token silently, and OnClickAmazon starts
 * interactive authorization, whose result reaches the listener registered in onCreate. Either path
 * stores the token in TOKEN and calls SendPrime, which acts only after a click. It checks a
 * product list on a background thread, then fetches the user profile and reports the user id or
 * "error" to Unity's NativeManager object. Awake must run before OnClickAmazon or OnNotify,
 * because both read instance directly.
 */
package com.fennolin.test;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Amazon extends Fragment {


    /**
     * Set by OnClickAmazon and later sent as "offerId" by Notify.
     */
    private String OfferID;
    /**
     * Gates SendPrime so that only results arriving after a click run the Prime check.
     */
    public Boolean IsClickAmazon = false;
    /**
     * Holds the latest access token from either authorization path, and Notify reads it.
     */
    public static String TOKEN;
    public RequestContext requestContext;
    /**
     * The single fragment shared by the static entry points that Unity calls.
     */
    static Amazon instance;




    public static void Awake()
    {
        // Stops repeated Awake calls from attaching a second fragment; commit is asynchronous, so
        // onCreate runs later.
        if(instance==null)
        {
            instance = new Amazon();
            UnityPlayer.currentActivity.getFragmentManager()
                    .beginTransaction().add( instance, "amazon unity" ).commit();

        }

    }

    public Amazon()
    {
       // Built in the constructor, so requestContext is already non-null when Awake returns,
       // before any lifecycle callback.
       requestContext= RequestContext.create(this);

    }

    @Override
     public void onCreate (@Nullable Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

      // Receives results of the interactive authorize call; a result with a null token is ignored
      // without any message to Unity.
      requestContext.registerListener(new AuthorizeListener() {
          @Override
          public void onSuccess(AuthorizeResult authorizeResult) {
              if (authorizeResult.getAccessToken() != null) {
                  TOKEN =authorizeResult.getAccessToken();
                  SendPrime(authorizeResult);


              }
          }

          @Override
          public void onError(AuthError authError) {

              Log.d("unity", "lonError ::" + authError.getType() +"//"+ authError.toString());
          }

          @Override
          public void onCancel(AuthCancellation authCancellation) {
              Log.d("unity", "onCancel ::" + authCancellation.getDescription()+"//"+ authCancellation.toString());
          }
      });


    }


    @Override
    public void onStart() {
        super.onStart();
      // Requests the same three scopes as OnClickAmazon without user interaction; with
      // IsClickAmazon false, this only refreshes TOKEN.
      AuthorizationManager.getToken(UnityPlayer.currentActivity, new Scope[] { ProfileScope.profile(), ProfileScope.postalCode(),
              ScopeFactory.scopeNamed("prime:benefit_status")}, new Listener<AuthorizeResult, AuthError>() {

          @Override
          public void onSuccess(AuthorizeResult authorizeResult) {

              if(authorizeResult.getAccessToken() != null )
              {
                  Log.d("unity", "getAccessToken success");
                  TOKEN = authorizeResult.getAccessToken();
                  SendPrime(authorizeResult);

              }
              else
              {
                  Log.d("unity","getAccessToken fail" );

              }




          }

          @Override
          public void onError(AuthError authError) {
              Log.d("unity","getAccessToken onError" );

          }
      });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the request context deliver a pending interactive result to the listener from
        // onCreate once the activity is back in front.
        requestContext.onResume();
    }

    public static void OnClickAmazon(String offerID)
    {
        // Reads instance without a check, so Awake must already have run.
        if(instance.requestContext!=null) {

                 instance.IsClickAmazon = true;
                 instance.OfferID=offerID;

                 Log.d("unity", "onclick success");

                // Returns at once; the outcome arrives later through the listener registered in
                // onCreate.
                AuthorizationManager.authorize(new AuthorizeRequest
                        .Builder(instance.requestContext)
                        .addScopes(ProfileScope.profile(), ProfileScope.postalCode(),
                                ScopeFactory.scopeNamed("prime:benefit_status"))

                        .build());


        }
        else {

            Log.d("unity", "onclick fail");
        }
    }

    private void fetchUserProfile() {
        User.fetch(UnityPlayer.currentActivity, new Listener<User, AuthError>() {
            public void onSuccess(User user) {
                String id = user.getUserId();
               // A successful profile fetch is Unity's success signal, carrying the user id as its
               // data.
               CallUnity("OnReceiveTwichPrime",id);


            }

            public void onError(AuthError ae) {
                CallUnity("OnReceiveNotTwichPrime","error");
            }
        });
    }



    private void SendPrime(AuthorizeResult authorizeResult)
    {



        // Cleared before the task starts, so a second success callback for the same click does not
        // run the check again.
        if(IsClickAmazon) {
            IsClickAmazon=false;
            new AsyncTask<AuthorizeResult, Void, Void>() {

                @Override
                protected Void doInBackground(AuthorizeResult... params) {
                    // Runs off the UI thread; a missing "facets" key or a non-JSON response throws
                    // JSONException and reports "error".
                    String check = HttpUtils.get(HttpUtils.GET_PRODUCT_LIST,
                            params[0].getAccessToken());

                    try {
                        JSONObject json = new JSONObject(check);
                        JSONArray array = json.getJSONArray("facets");
                        // For example, a response whose facets array is empty reports "error" and
                        // skips the profile fetch.
                        if (array.length()==0)
                        {
                            CallUnity("OnReceiveNotTwichPrime","error");
                            return null;

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        CallUnity("OnReceiveNotTwichPrime","error");
                        return null;
                    }

                    // Reached only with a non-empty facets array; the profile callbacks then
                    // report to Unity.
                    fetchUserProfile();

                    return null;
                }

            }.execute(authorizeResult);

        }
    }

    private void Notify (){
        new AsyncTask<AuthorizeResult, Void, Void>() {

            @Override
            protected Void doInBackground(AuthorizeResult... params) {
                JSONObject jsonObject = new JSONObject();

                try {

                    jsonObject.put("offerId", OfferID);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Posts a body of the form {"offerId": ...} with the stored token; the response is
                // only logged.
                String check = HttpUtils.sendJsonPost(jsonObject.toString(),HttpUtils.notify,TOKEN);
                Log.d("unity","OnNotify : "+check);
                return null;
            }

        }.execute();


    }

    private static void OnNotify ()
    {
        Log.d("unity","OnNotify");
        instance.Notify();

    }

    // Sends a message to the NativeManager object on the Unity side
    private void CallUnity(String functionName, String data)
    {
   // Unity calls the method named functionName on the GameObject "NativeManager", passing data as
   // its string argument.
   UnityPlayer.UnitySendMessage("NativeManager", functionName, data);
    }

}
