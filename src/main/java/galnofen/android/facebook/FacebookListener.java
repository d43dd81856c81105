/*
 * Callbacks reporting whether a Facebook login succeeded, was cancelled, logged out or failed.
 */
package galnofen.android.facebook;

import com.facebook.android.Facebook;

public interface FacebookListener {
   
    public void onFbReady(Facebook facebook);

    public void onFbUserCancel(Facebook facebook);

    public void onFbLogout(Facebook facebook);

    public void onFbError(Facebook facebook);
}
