/*
 * Checks the Facebook plugin, reached through Social and through getPlugin, under Robolectric with
 * a local BackEndServer as the core's server. start re-runs Galnofen.init, as an app's start
 * would. answer plays the login screen by taking the activity's latest started-for-result request
 * and forwarding a chosen result to the plugin, as a host activity does. Listener callbacks go
 * into a queue that result polls for five seconds, so a missing callback fails as null instead of
 * hanging.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackEndServer;
import galnofen.android.core.Galnofen;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.social.Social;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {

    private static final String ENVARS = "{\"appId\":\"42\",\"permissions\":[\"email\"]}";

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final FacebookListener listener = new FacebookListener() {
        public void onFbReady(Facebook facebook) {
            results.add("ready");
        }

        public void onFbUserCancel(Facebook facebook) {
            results.add("cancel");
        }

        public void onFbLogout(Facebook facebook) {
            results.add("logout");
        }

        public void onFbError(Facebook facebook) {
            // Marks a callback that comes without a Facebook object, which the last test expects
            // when the plugin has no usable envars.
            results.add(facebook == null ? "error without facebook" : "error");
        }
    };
    private final BackEndServer backEnd = new BackEndServer();
    private final String server;
    /**
     * One activity serves the whole test; answer takes each login request it starts off its
     * started-activity list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public FacebookPluginTest() throws Exception {
        server = "http://127.0.0.1:" + backEnd.start(0);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Starts, or restarts, the core as an app does. */
    private void start(String server, String envars) throws Exception {
        Galnofen.INSTANCE.init(RuntimeEnvironment.getApplication(), new JSONObject(
                "{\"server\":\"" + server + "\",\"plugins\":{\"facebook\":" + envars + "}}"));
    }

    private FacebookPlugin plugin() throws Exception {
        return (FacebookPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("facebook");
    }

    /** Answers the login screen; the host activity forwards the result to the plugin. */
    private void answer(int resultCode, String... extras) throws Exception {
        Intent data = new Intent();
        // Extras come in key, value pairs: ("access_token", "t1", "expires_in", "600") gives two
        // extras, and an odd count would throw.
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        // Consumes the latest login request; with none pending this throws a NullPointerException.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        plugin().onActivityResult(activity, requestCode, resultCode, data);
    }

    private String result() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    private void logIn(String token, String expiresIn) throws Exception {
        Social.fbAccess(activity, listener);
        // peek leaves the request in place for answer; the check shows the envars' permissions
        // reach the login request.
        assertArrayEquals(new String[]{"email"}, shadowOf(activity)
                .peekNextStartedActivityForResult().intent.getStringArrayExtra("permissions"));
        answer(Activity.RESULT_OK, "access_token", token, "expires_in", expiresIn);
        assertEquals("ready", result());
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Makes up to 100 checks 50 ms apart, about five seconds, for work that finishes later;
        // the final check asserts.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private boolean sentMarked() throws Exception {
        // Reads the stored "fb" value as text; the tests expect it to hold "setFb":true once a
        // setFb call has succeeded.
        return String.valueOf(plugin().get("fb")).contains("\"setFb\":true");
    }

    @Test
    public void startRestoresTheTokenAndSendsItUnlessSetFbTookIt() throws Exception {
        // A back end that answers every request with 503, so the first setFb fails.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch refused = new CountDownLatch(1);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            refused.countDown();
        });
        refusing.start();
        start("http://127.0.0.1:" + refusing.getAddress().getPort(), ENVARS);
        logIn("t1", "172800");
        assertTrue(refused.await(5, TimeUnit.SECONDS));
        refusing.stop(0);
        // The failed call must leave the stored token unmarked, so the restart below has something
        // to send.
        assertFalse(sentMarked());
        // Restarting against the working back end is expected to send the stored token once, with
        // a future expiry in ms and a profile id.
        start(server, ENVARS);
        await(() -> backEnd.setFbCalls.size() == 1);
        JSONObject sent = new JSONObject(backEnd.setFbCalls.get(0));
        assertEquals("t1", sent.getString("fbtok"));
        assertTrue(sent.getLong("expires") > System.currentTimeMillis());
        assertTrue(sent.getJSONObject("profile").has("id"));
        assertTrue(Social.isFbLoggedIn());
        Social.fbAccess(activity, listener);
        assertEquals("ready", result());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void accessAsksLoginUnlessTheTokenIsValidAndReportsEachAnswer() throws Exception {
        start(server, ENVARS);
        assertFalse(Social.isFbLoggedIn());
        Social.fbAccess(activity, listener);
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("42", login.getStringExtra("app_id"));
        // A cancelled screen reports cancel; an "error" extra reports error and leaves no session.
        answer(Activity.RESULT_CANCELED);
        assertEquals("cancel", result());
        Social.fbAccess(activity, listener);
        answer(Activity.RESULT_OK, "error", "denied");
        assertEquals("error", result());
        assertFalse(Social.isFbLoggedIn());
        logIn("t1", "600");
        assertTrue(Social.isFbLoggedIn());
        // An expires_in of 0 gives a token with no expiry, so the access after it is expected to
        // report ready.
        logIn("t2", "0");
        Social.fbAccess(activity, listener);
        assertEquals("ready", result());
    }

    @Test
    public void reauthenticateDropsTheTokenAndSendsTheNewOne() throws Exception {
        start(server, ENVARS);
        logIn("t1", "172800");
        await(this::sentMarked);
        start(server, ENVARS);
        // The third argument forces a new login: the session is expected to be gone at once, and a
        // second setFb to carry t2.
        plugin().fbAccess(activity, listener, true);
        assertFalse(Social.isFbLoggedIn());
        answer(Activity.RESULT_OK, "access_token", "t2", "expires_in", "172800");
        assertEquals("ready", result());
        await(this::sentMarked);
        assertEquals(2, backEnd.setFbCalls.size());
        assertTrue(backEnd.setFbCalls.get(1).contains("\"fbtok\":\"t2\""));
    }

    @Test
    public void logoutRemovesTheStoredToken() throws Exception {
        start(server, ENVARS);
        logIn("t1", "172800");
        Social.fbLogout(activity, listener);
        assertEquals("logout", result());
        assertFalse(Social.isFbLoggedIn());
        // The token must stay gone after a restart, so logout has to clear storage as well as the
        // live session.
        start(server, ENVARS);
        assertFalse(Social.isFbLoggedIn());
    }

    @Test
    public void theDebugEnvarTurnsSdkLoggingOn() throws Exception {
        start(server, ENVARS);
        assertTrue(ShadowLog.getLogsForTag("Facebook").isEmpty());
        // Only the debug envar differs from the first start, so any line under the Facebook tag is
        // put down to it.
        start(server, "{\"appId\":\"42\",\"debug\":true}");
        assertFalse(ShadowLog.getLogsForTag("Facebook").isEmpty());
    }

    @Test
    public void aCoreNotStartedOrAFailedLookupGivesNoFacebook() throws Exception {
        java.lang.reflect.Field manager = Galnofen.class.getDeclaredField("pluginManager");
        manager.setAccessible(true);
        // Clears the private pluginManager field by reflection so the core looks never started.
        manager.set(Galnofen.INSTANCE, null);
        Social.fbAccess(activity, listener);
        Social.fbLogout(activity, listener);
        assertFalse(Social.isFbLoggedIn());
        // With no core, access, logout and the login check must all stay silent and report false.
        assertTrue(results.isEmpty());
        // An empty envars object lacks appId; the test expects an error callback with a null
        // Facebook.
        start(server, "{}");
        Social.fbAccess(activity, listener);
        assertEquals("error without facebook", result());
        assertFalse(Social.isFbLoggedIn());
    }
}
