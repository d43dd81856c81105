/*
 * Builds one back-end call and runs it on the caller's thread. withMethod picks the path appended
 * to the configured server, withParams adds fields to a single JSON body, and withListeners sets
 * who is told the outcome. execute POSTs that body. It then calls apiSuccess on each listener for
 * a 2xx status, or apiFailed with a one-element error list for any other status or an IOException.
 * The server is read from Galnofen.INSTANCE when execute runs, so init must have run first.
 */
package galnofen.android.core.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the back end: the params are POSTed as one JSON object to {@code <server>/<method>}.
 */
public class Api {

    private String method;
    private final JSONObject params = new JSONObject();
    private ApiListener[] listeners = new ApiListener[0];

    public Api withMethod(String method) {
        this.method = method;
        return this;
    }

    public Api withParams(String name, Object value) throws JSONException {
        params.put(name, value);
        return this;
    }

    public Api withListeners(ApiListener[] listeners) {
        this.listeners = listeners;
        return this;
    }

    /** Runs on the calling thread; a 2xx answer is a success, anything else a failure. */
    public void execute() {
        GalnofenException error;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    Galnofen.INSTANCE.getConfig().optString("server") + "/" + method).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the first digit: 204 / 100 is 2, a success, while 404 gives 4
            // and falls through to a failure.
            if (status / 100 == 2) {
                for (ApiListener listener : listeners) {
                    listener.apiSuccess(this);
                }
                return;
            }
            error = new GalnofenException(method + " answered " + status);
        } catch (IOException e) {
            error = new GalnofenException(method + " failed", e);
        }
        for (ApiListener listener : listeners) {
            listener.apiFailed(this, Collections.singletonList(error));
        }
    }
}
