/*
 * Creates plugins by reflection from their config names and caches one per name. preload goes over
 * the configured names and loads, through getPlugin, only those whose class carries the annotation
 * with preload true. getPlugin is synchronized, so concurrent callers share one instance. It
 * requires the name in the config, builds the class with its no-argument constructor, sets its
 * name, calls onEnvarsChange if it is an EnvarsListener, then calls init. It caches the plugin
 * only once all of that has succeeded.
 */
package galnofen.android.core.plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Loads plugins by name: "facebook" is the class galnofen.android.plugins.FacebookPlugin.
 */
public class PluginManager {

    private static final Logger log = new Logger(PluginManager.class);
    private final JSONObject plugins;
    private final Map<String, BasePlugin> loaded = new HashMap<>();

    public PluginManager(JSONObject plugins) {
        this.plugins = plugins == null ? new JSONObject() : plugins;
    }

    /** Loads each configured preload plugin; one that fails is logged, and tried again later. */
    public void preload() {
        for (Iterator<String> names = plugins.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                Plugin annotation = pluginClass(name).getAnnotation(Plugin.class);
                if (annotation != null && annotation.preload()) {
                    getPlugin(name);
                }
            } catch (Exception e) {
                // Any failure, such as a missing class, is only logged so the other names still
                // load; nothing is cached, so a later getPlugin tries again.
                log.w(e);
            }
        }
    }

    public synchronized BasePlugin getPlugin(String name) throws GalnofenException {
        BasePlugin plugin = loaded.get(name);
        if (plugin != null) {
            return plugin;
        }
        if (!plugins.has(name)) {
            throw new GalnofenException("plugin not configured: " + name);
        }
        try {
            plugin = (BasePlugin) pluginClass(name).getDeclaredConstructor().newInstance();
            plugin.name = name;
            if (plugin instanceof EnvarsListener) {
                ((EnvarsListener) plugin).onEnvarsChange();
            }
            plugin.init();
        } catch (Exception e) {
            throw new GalnofenException("plugin " + name + " failed to load", e);
        }
        loaded.put(name, plugin);
        return plugin;
    }

    private static Class<?> pluginClass(String name) throws ClassNotFoundException {
        // For example, "facebook" gives galnofen.android.plugins.FacebookPlugin; only the first
        // letter changes case.
        return Class.forName("galnofen.android.plugins." + Character.toUpperCase(name.charAt(0))
                + name.substring(1) + "Plugin");
    }
}
