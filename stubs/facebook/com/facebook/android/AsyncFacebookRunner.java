/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: logout and the "me" request, each on a new
 * thread. With no Facebook server here, "me" is the signed-in user, its id taken from the token.
 */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONObject;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(Context context, RequestListener listener) {
        new Thread(() -> {
            try {
                facebook.logout(context);
                listener.onComplete("true", null);
            } catch (IOException e) {
                listener.onIOException(e, null);
            }
        }).start();
    }

    public void request(String graphPath, RequestListener listener) {
        String token = facebook.getAccessToken();
        new Thread(() -> {
            // Here only "me" with a token succeeds and any other path fails with onFacebookError,
            // where the SDK would send the request to the Graph API.
            if (!"me".equals(graphPath) || token == null) {
                listener.onFacebookError(new FacebookError("no session for " + graphPath), null);
                return;
            }
            String id = UUID.nameUUIDFromBytes(token.getBytes()).toString();
            listener.onComplete("{\"id\":" + JSONObject.quote(id) + "}", null);
        }).start();
    }
}
