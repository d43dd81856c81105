package galnofen.android.social;

import android.app.Activity;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.plugins.FacebookPlugin;
import galnofen.android.util.Logger;

/**
 * Convenience access to social plugins.
 */
public class Social {


    private static Logger logger = new Logger(Social.class);

    /**
     * Get an authenticated Facebook object to make API calls. This will prompt the user to log in and enter their
     * Facebook crendentials to grant access to Facebook features to this app. By default, if a previously authenticated
     * and cached token already exists, it will reuse the token.
     *
     * @param activity Activity that has called this method
     * @param listener A listener object that will notify the caller of the FB access result.
     */
    public static void fbAccess(Activity activity, FacebookListener listener) {
        // When the core is not ready, only a warning is logged and the listener is never called.
        if (Galnofen.isReady()) {
            try {
                // The plugin is looked up by the name "facebook".
                FacebookPlugin plugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("facebook");
                plugin.fbAccess(activity, listener);
            } catch (GalnofenException e) {
                // Null because no Facebook object could be obtained.
                listener.onFbError(null);
                e.printStackTrace();
            }
        } else {
            logger.w("galnofen core is not ready");
        }
    }

    /**
     * Log the user out of Facebook and remove the cached token.
     *
     * @param activity Activity that has called this method
     * @param listener A listener object that will notify the caller of the FB logout result.
     */
    public static void fbLogout(Activity activity, final FacebookListener listener) {
        // Same readiness rule as fbAccess: if the core is not ready, the listener gets no
        // callback.
        if (Galnofen.isReady()) {
            try {
                FacebookPlugin plugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("facebook");
                plugin.fbLogout(activity, listener);
            } catch (GalnofenException e) {
                listener.onFbError(null);
                e.printStackTrace();
            }
        } else {
            logger.w("galnofen core is not ready");
        }
    }

    /**
     * Check whether the user is logged in to Facebook. Note: The token does not necessarily mean it's a valid token. To handle the logged in state,
     * use fbAccess() to get a Facebook instance.
     *
     * @return True if the user has logged in, otherwise false.
     */
    public static boolean isFbLoggedIn() {
        // A core that is not ready and a failed lookup both return false, the same answer as
        // logged out.
        if (Galnofen.isReady()) {
            try {
                FacebookPlugin plugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("facebook");
                return plugin.isFbLoggedIn();
            } catch (GalnofenException e) {
                e.printStackTrace();
            }
        } else {
            logger.w("galnofen core is not ready");
        }
        return false;
    }
}
