package galnofen.android.core.plugin.interfaces;

public interface Plugin {

    /**
     * Called once by the PluginManager when the plugin is loaded.
     */
    public void init();
}
