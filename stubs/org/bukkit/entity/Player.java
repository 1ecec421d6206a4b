// Stand-in for the server's Bukkit API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
    String getName();
}
