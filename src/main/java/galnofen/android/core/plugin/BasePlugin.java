/*
 * Gives a plugin, keyed by the name its PluginManager sets, its section of the core config and a
 * private SharedPreferences file called "galnofen." plus that name, such as galnofen.facebook.
 * getEnvars reads the config anew on each call, so a re-init shows at once, and a missing section
 * gives an empty object. save and remove commit synchronously. get returns the stored value in
 * whatever type it has, or null when the key is absent.
 */
package galnofen.android.core.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import galnofen.android.core.Galnofen;
import galnofen.android.core.api.Api;
import galnofen.android.core.plugin.interfaces.Plugin;

import org.json.JSONObject;

/**
 * A plugin's access to the core: its envars, the back end, and storage kept across starts.
 */
public abstract class BasePlugin implements Plugin {

    /** Set by the PluginManager that loads the plugin. */
    String name;

    public JSONObject getEnvars() {
        JSONObject envars = getGalnofenContext().getConfig().optJSONObject("plugins")
                .optJSONObject(name);
        return envars == null ? new JSONObject() : envars;
    }

    public Galnofen getGalnofenContext() {
        return Galnofen.INSTANCE;
    }

    public Api Api() {
        return new Api();
    }

    private SharedPreferences storage() {
        return getGalnofenContext().getContext()
                .getSharedPreferences("galnofen." + name, Context.MODE_PRIVATE);
    }

    public boolean has(String key) {
        return storage().contains(key);
    }

    public Object get(String key) {
        return storage().getAll().get(key);
    }

    public void save(String key, String value) {
        storage().edit().putString(key, value).commit();
    }

    public void remove(String key) {
        storage().edit().remove(key).commit();
    }
}
