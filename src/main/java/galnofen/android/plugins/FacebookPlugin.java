/*
 * Wraps the Facebook SDK as a preloaded plugin. init builds the client from the appId envar and
 * restores a saved token. fbAccess then runs a login or a token extension, and fbLogout clears the
 * state. The token and its expiry are stored as JSON under the "fb" key, and a setFb flag is added
 * once the backend upload succeeds, so each saved login is uploaded at most once. Callers'
 * listeners are wrapped in FbListenerProxy, and activity results must reach onActivityResult so
 * the SDK can finish a login.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.PpaPlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0", preload = true)
public class FacebookPlugin extends BasePlugin implements ApiListener,
        PpaPlugin, galnofen.android.core.plugin.interfaces.Plugin, EnvarsListener {

    /**
     * Created only in init, and every other method dereferences it, so init must run before any of
     * them.
     */
    Facebook facebook;
    /**
     * Runs Graph requests and logout on a background thread, using the same session as facebook.
     */
    private AsyncFacebookRunner mAsyncRunner;
    private static final String FB_ACCESSTOKEN = "access_token";
    private static final String FB_EXPIRES = "expires";
    private static final String FB_PERMISSION = "permissions";
    /**
     * Storage key for the JSON holding access_token and expires, plus setFb after a successful
     * upload.
     */
    private static final String FB_JSON = "fb";
    Logger log = new Logger(FacebookPlugin.class);
    /**
     * Serves both as the backend API method name and as the JSON flag marking that the stored
     * token was already sent.
     */
    private static final String API_SETFB = "setFb";

    @Override
    public void init() {

        // Without an appId no client can be built, so init throws rather than leave facebook null.
        if (getEnvars().has("appId")) {

            facebook = new Facebook(getEnvars().optString("appId"));

            facebook.publishInstall(getGalnofenContext().getContext()
                    .getApplicationContext());

            mAsyncRunner = new AsyncFacebookRunner(facebook);

            if (has(FB_JSON)) {
                try {
                    // restore fb value.
                    String json = (String) get(FB_JSON);
                    JSONObject data = new JSONObject(json);

                    // A missing token falls back to null, which leaves the session invalid so the
                    // next fbAccess shows a full login.
                    facebook.setAccessToken(data.optString(FB_ACCESSTOKEN,
                            null));
                    facebook.setAccessExpires(data.optLong(FB_EXPIRES, 0));
                    // Sends the restored token to the backend only if its JSON has no setFb flag
                    // yet.
                    setFB();

                } catch (Exception e) {
                    // Parse or cast failures are only logged, and facebook and mAsyncRunner are
                    // already assigned, so later calls still work.
                    log.d(e);
                }
            }

        } else {
            throw new RuntimeException("Faceobook appId Not found.");
        }
    }

    public void fbAccess(Activity activity, FacebookListener listener,
            boolean reauthenticate) {
        // Clearing the token makes isSessionValid false, which forces a fresh login below.
        // Removing the JSON also stops the next init from restoring the old token.
        if (reauthenticate) {
            // remove old facebook token.
            facebook.setAccessToken(null);
            facebook.setAccessExpires(0);
            remove(FB_JSON);
        }
        authorize(activity, listener);
    }

    public void fbAccess(Activity activity, FacebookListener listener) {
        fbAccess(activity, listener, false);
    }

    public void fbLogout(Activity activity, final FacebookListener listener) {
        // The stored token is dropped before the network logout, so it stays removed even when the
        // logout reports an error.
        remove(FB_JSON);
        // Every failure type maps to onFbError, and these callbacks run on the runner's background
        // thread, not the UI thread.
        mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {

            @Override
            public void onComplete(String response, Object state) {
                listener.onFbLogout(facebook);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                listener.onFbError(facebook);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e,
                    Object state) {
                listener.onFbError(facebook);
            }

            @Override
            public void onMalformedURLException(
                    MalformedURLException e, Object state) {
                listener.onFbError(facebook);
            }

            @Override
            public void onFacebookError(FacebookError e,
                    Object state) {
                listener.onFbError(facebook);
            }
        });

    }

    /**
     * Takes one of three paths: a full login when no valid session exists, an extension when the
     * SDK says one is due, or an immediate onFbReady.
     */
    private void authorize(Activity activity, final FacebookListener listener) {

        FbListenerProxy listenerProxy = new FbListenerProxy(listener);
        final JSONArray permissionEnvars = getEnvars().optJSONArray(
                FB_PERMISSION);
        // Filled from envars for both logins: the first and the re-authorize after a failed
        // extension.
        String[] permission = new String[0];
        if (permissionEnvars != null) {
            permission = new String[permissionEnvars.length()];
            for (int i = 0; i < permissionEnvars.length(); i++) {
                permission[i] = permissionEnvars.optString(i, "");
            }
        }
        if (!facebook.isSessionValid()) {

            facebook.authorize(activity, permission, listenerProxy);

        } else if (facebook.shouldExtendAccessToken()) {
            // A false return means the extension could not start, so the session is logged out and
            // a full login is run with the same permissions.
            if (!facebook.extendAccessToken(activity, listenerProxy)) {
                try {
                    // This synchronous logout makes a network call and may throw IOException,
                    // which is reported to the caller as onFbError.
                    facebook.logout(activity);
                    facebook.authorize(activity, permission, listenerProxy);
                } catch (IOException e) {
                    log.d(e);
                    listener.onFbError(facebook);
                }
            }
        } else {
            // logged in and valid.
            listener.onFbReady(facebook);
        }
    }

    /**
     * Uploads the token, its expiry and the "me" profile through the setFb API. This happens only
     * when stored JSON exists without the flag and the client holds a token with a positive
     * expiry.
     */
    private void setFB() {
        if (has(FB_JSON)) {
            try {
                String str = (String) get(FB_JSON);
                boolean sendSetFb = false;

                if (str != null) {
                    JSONObject json = new JSONObject(str);
                    // For example, {"expires":123} gives true, but once apiSuccess adds
                    // "setFb":true it gives false.
                    sendSetFb = !json.optBoolean(API_SETFB, false);
                }

                // A zero expiry is excluded here, so a token saved without an expiry is never
                // uploaded.
                if (sendSetFb && facebook.getAccessToken() != null && facebook.getAccessExpires() > 0) {
                    // Graph failures are ignored and leave the flag unset, so the next init or
                    // login tries the upload again.
                    mAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {

                        @Override
                        public void onFileNotFoundException(FileNotFoundException e,
                                Object state) {
                            // do nothing.
                        }

                        @Override
                        public void onFacebookError(FacebookError e,
                                Object state) {
                            // do nothing.
                        }

                        @Override
                        public void onMalformedURLException(MalformedURLException e,
                                Object state) {
                            // do nothing.
                        }

                        @Override
                        public void onIOException(IOException e, Object state) {
                            // do nothing.
                        }

                        @Override
                        public void onComplete(String response, Object state) {
                            try {
                                // Passing this plugin as the listener routes success to
                                // apiSuccess, which sets the flag.
                                Api().withMethod(API_SETFB)
                                        .withParams("fbtok", facebook.getAccessToken())
                                        .withParams("expires",
                                                facebook.getAccessExpires())
                                        .withParams("profile", new JSONObject(response))
                                        .withListeners(new ApiListener[]{FacebookPlugin.this}).execute();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    public boolean isFbLoggedIn() {
        return facebook.isSessionValid();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        // Hands the login result back to the SDK, which then calls the FbListenerProxy passed to
        // authorize.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void apiSuccess(Api api) {

        // Marks the stored token as uploaded by rewriting the JSON with setFb true, keeping the
        // other keys.
        try {
            if (has(FB_JSON)) {
                String str = (String) get(FB_JSON);
                JSONObject json = new JSONObject(str);
                json.put(API_SETFB, true);
                save(FB_JSON, json.toString());
            }

        } catch (Exception e) {
            log.w(e);
        }

    }

    @Override
    public void apiFailed(Api api, List<GalnofenException> errors) {
    }

    @Override
    public void actionComplete(String action) {
    }

    /**
     * Adapts SDK dialog and service callbacks to a FacebookListener, saving the token first so
     * init can restore it later.
     */
    private class FbListenerProxy implements Facebook.DialogListener, Facebook.ServiceListener {

        private final FacebookListener listener;

        private FbListenerProxy(FacebookListener fbListener) {
            this.listener = fbListener;
        }

        @Override
        public void onComplete(Bundle values) {
            // Only bundles carrying a token are handled. The JSON is rebuilt from the client,
            // which drops any earlier setFb flag and so allows a new upload.
            if (values.containsKey(FB_ACCESSTOKEN)) {

                try {
                    JSONObject json = new JSONObject();
                    json.put(FB_ACCESSTOKEN, facebook.getAccessToken());
                    json.put(FB_EXPIRES, facebook.getAccessExpires());
                    save(FB_JSON, json.toString());
                } catch (JSONException e) {
                    log.w(e);
                }

                // setFB runs before onFbReady so the upload of the new, unflagged token starts
                // first.
                if (facebook.isSessionValid()) {
                    setFB();
                    listener.onFbReady(facebook);
                    log.d("ready");
                }
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            listener.onFbError(facebook);
            log.d("%s", e.getMessage());

        }

        @Override
        public void onError(Error e) {
            // All three error callbacks report onFbError with only the client, so the error text
            // appears only in the log.
            listener.onFbError(facebook);
            log.d("%s", e.getMessage());
        }

        @Override
        public void onError(DialogError e) {
            listener.onFbError(facebook);
            log.d("%s", e.getMessage());
        }

        @Override
        public void onCancel() {
            // Cancelling leaves storage untouched, so any previously saved token remains.
            listener.onFbUserCancel(facebook);
            log.d("cancel");

        }
    }

    @Override
    public void onEnvarsChange() {
        // Turns the SDK's internal logging on or off from the debug envar, which defaults to off.
        Util.setEnableLog(getEnvars().optBoolean("debug", false));
    }

}
