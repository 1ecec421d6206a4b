// Stand-in for the server's Bukkit API: only the members this plug-in calls. The server creates the main class and enables it.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

public abstract class JavaPlugin {
    public void onEnable() {
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }
}
