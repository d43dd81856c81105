package galnofen.android.core;

import android.content.Context;

import galnofen.android.core.plugin.PluginManager;

import org.json.JSONObject;

/**
 * The core: started once by the app with its config, it loads the configured plugins.
 * Config: {"server": back-end URL, "plugins": {name: that plugin's envars}}.
 */
public enum Galnofen {
    INSTANCE;

    private Context context;
    private JSONObject config;
    private PluginManager pluginManager;

    public void init(Context context, JSONObject config) {
        this.context = context.getApplicationContext();
        this.config = config;
        pluginManager = new PluginManager(config.optJSONObject("plugins"));
        pluginManager.preload();
    }

    public static boolean isReady() {
        return INSTANCE.pluginManager != null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Context getContext() {
        return context;
    }

    public JSONObject getConfig() {
        return config;
    }
}
