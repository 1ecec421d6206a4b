package org.bukkit.craftbukkit.v1_8_R3;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;

// A server whose implementation package carries a version segment.
public class VersionedServer implements Server {
    public PluginManager getPluginManager() {
        return null;
    }
}
