// Stand-in for the server's Bukkit API: only the members this plug-in calls.
package org.bukkit;

public interface Chunk {
}
