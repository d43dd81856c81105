package galnofen.android.core.services;

/**
 * A plugin that reads its envars; told before its init() and whenever they change.
 */
public interface EnvarsListener {

    public void onEnvarsChange();
}
