// Stand-in for the server's Bukkit API: only the members this plug-in calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(final String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
