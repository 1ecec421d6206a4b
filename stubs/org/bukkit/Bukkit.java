// Stand-in for the server's Bukkit API: only the members this plug-in calls. The server sets its Server here.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(final Server server) {
        Bukkit.server = server;
    }

    // A player known only by name gets a UUID derived from that name.
    public static OfflinePlayer getOfflinePlayer(final String name) {
        final UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return () -> id;
    }
}
