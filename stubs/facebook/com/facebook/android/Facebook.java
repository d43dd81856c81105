/*
 * Stand-in for the Facebook SDK's Facebook class, only what FacebookPlugin calls. Login is a
 * screen started for a result; whoever answers it hands back the token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

    /** The login screen: extras "app_id" and "permissions". */
    public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 32001;
    private static final long EXTEND_WITHIN_MS = 24L * 60 * 60 * 1000;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(Error e);
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private DialogListener loginListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void publishInstall(Context context) {
        Util.log("install of " + appId + " published");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** In ms since the epoch; 0 is none. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public boolean shouldExtendAccessToken() {
        // True here when a set expiry is under a day away; the SDK instead goes by the time since
        // the token was last updated.
        return isSessionValid() && accessExpires != 0
                && accessExpires - System.currentTimeMillis() < EXTEND_WITHIN_MS;
    }

    /** No Facebook app here to refresh through. */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        return false;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        loginListener = listener;
        // This stub always starts its login screen, while the SDK first tries single sign-on
        // through the installed Facebook app and falls back to a web dialog.
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("app_id", appId)
                .putExtra("permissions", permissions), LOGIN_REQUEST_CODE);
    }

    /** The login screen's result: "access_token" and "expires_in" (s, 0 = none), or "error". */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginListener.onCancel();
            return;
        }
        Bundle values = data.getExtras();
        if (values.containsKey("error")) {
            loginListener.onFacebookError(new FacebookError(values.getString("error")));
        } else if (values.containsKey("access_token")) {
            long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
            accessToken = values.getString("access_token");
            accessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
            loginListener.onComplete(values);
        }
    }

    public void logout(Context context) throws IOException {
        accessToken = null;
        accessExpires = 0;
    }
}
