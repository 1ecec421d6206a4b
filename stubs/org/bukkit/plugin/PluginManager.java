// Stand-in for the server's Bukkit API: only the members this plug-in calls.
package org.bukkit.plugin;

public interface PluginManager {
    boolean isPluginEnabled(String name);

    Plugin getPlugin(String name);
}
