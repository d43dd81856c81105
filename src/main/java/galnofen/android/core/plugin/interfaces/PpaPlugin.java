package galnofen.android.core.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;

/**
 * A plugin that takes activity results, forwarded by the host activity.
 */
public interface PpaPlugin {

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void actionComplete(String action);
}
