/*
 * Shows what a host app does. onCreate starts the core from the JSON in the launching intent's
 * "config" extra, then asks Social for Facebook access, passing itself twice, once as the
 * FacebookListener. onActivityResult hands every result to the loaded "facebook" plugin. The
 * listener callbacks only print.
 */
package galnofen.android.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;

import galnofen.android.core.Galnofen;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.plugins.FacebookPlugin;
import galnofen.android.social.Social;

import org.json.JSONObject;

/** What an app writes: it starts the core, asks for access and forwards its results. */
public class ExampleActivity extends Activity implements FacebookListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Galnofen.INSTANCE.init(this, new JSONObject(getIntent().getStringExtra("config")));
        } catch (Exception e) {
            // Bad JSON is rethrown unchecked, as onCreate cannot declare JSONException.
            throw new IllegalStateException(e);
        }
        Social.fbAccess(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ((FacebookPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("facebook"))
                    .onActivityResult(this, requestCode, resultCode, data);
        } catch (Exception e) {
            // When the plugin cannot be had, for example with no facebook entry in the config, the
            // stack trace is printed and the result is dropped.
            e.printStackTrace();
        }
    }

    public void onFbReady(Facebook facebook) {
        System.out.println("ready, token " + facebook.getAccessToken());
    }

    public void onFbUserCancel(Facebook facebook) {
        System.out.println("cancelled");
    }

    public void onFbLogout(Facebook facebook) {
        System.out.println("logged out");
    }

    public void onFbError(Facebook facebook) {
        System.out.println("error");
    }
}
