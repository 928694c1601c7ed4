/*
 * Callback for plugin load and install events, with negative codes for failures and positive codes
 * for progress states.
 */
package org.elteria.apkplug.pluginmanager;

public interface PluginEventListener{

    static final int EVENT_LOADED_FAILED = -1;
    static final int EVENT_INSTALL_FAILED = -2;
    static final int EVENT_LOADING = 1;
    static final int EVENT_LOADED_SUCCESS = 2;
    static final int EVENT_INSTALLING = 3;
    static final int EVENT_INSTALLED = 4;

    public void onError(int code);
    public void onUpdate(int state);

}
