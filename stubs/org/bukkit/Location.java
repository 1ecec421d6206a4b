// Stand-in for the server's Bukkit API: only the members this plug-in calls.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double z;

    public Location(final World world, final double x, final double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    // A chunk is 16 blocks wide.
    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
