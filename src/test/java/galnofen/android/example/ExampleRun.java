/*
 * Runs ExampleActivity under Robolectric against a local BackEndServer on a free port. The config
 * points the core at that server, and the login request the activity starts is answered with a
 * token. The test then waits for the back end to receive a setFb call. It asserts nothing and only
 * prints what arrived.
 */
package galnofen.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.BackEndServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: ExampleActivity logs in through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackEndServer backEnd = new BackEndServer();
        String config = "{\"server\":\"http://127.0.0.1:" + backEnd.start(0)
                + "\",\"plugins\":{\"facebook\":{\"appId\":\"42\",\"permissions\":[\"email\"]}}}";
        Activity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("config", config)).setup().get();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-1").putExtra("expires_in", "172800"));
        // Polls up to 100 times at 50 ms, about five seconds, since the call may reach the back
        // end after receiveResult returns.
        for (int i = 0; i < 100 && backEnd.setFbCalls.isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("the back end received " + backEnd.setFbCalls);
        backEnd.stop();
    }
}
