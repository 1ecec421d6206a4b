/*
 * Defines what a protection integration must provide: a way to join a shared hook list, a name,
 * access and membership checks for a player at a location, and lists of owner or member UUIDs and
 * of the chunks at a location.
 */
package com.welvinia.dontthrowit.hooks;

import java.util.List;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

abstract class ProtectionHook {
    /**
     * The implementation shown adds itself to hooks and returns true only when its plugin is
     * enabled and debug mode is off.
     */
    abstract boolean registerIfEnabled(final List<ProtectionHook> hooks);
    
    abstract String getName();
    
    abstract boolean hasAccess(final Player player, final Location location, final int id, final byte data);
    
    abstract boolean canAccess(final Player player, final Location location, final int id, final byte data);
    
    abstract boolean isMember(final Player player, final Location location);
    
    abstract List<UUID> getOwnerIds(final Location location);
    
    abstract List<UUID> getOwnerIdsByName(final String name);
    
    abstract List<UUID> getMemberIds(final Location location);
    
    abstract List<UUID> getMemberIdsByName(final String name);
    
    abstract List<UUID> getMemberIdsByPlayer(final Player player);
    
    abstract List<Chunk> getChunks(final Location location, final boolean includeNeighbors);

}
