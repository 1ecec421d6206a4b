/*
 * Answers build-permission questions for one protection plugin by reaching its API through
 * reflection. The class, field and method names come from a static table that is decoded once,
 * when the class loads. The hook adds itself to the caller's list only when the plugin named in
 * that table is enabled and debug mode is off. Access and membership checks look up the API again
 * on every call and treat a non-null result from the reflected method as a refusal. The chunk and
 * id queries give fixed answers.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

class BuildPermissionHook extends ProtectionHook {

    private static final String[] lookupNames;

    static {
        // Each encrypted string holds length-prefixed segments, XOR-ed with a rotating key
        String[] decoded = new String[8];
        int count = 0;
        String[] encryptedStrings = new String[]{"", ""};
        // Length of each string's first segment; the lengths of later segments are read from the
        // string itself.
        int[] firstSegmentLengths = new int[]{15, 15};
        char[] xorKeys = new char[]{'\022', 'X', 'N', '}', '6', 'j', '9'};
        for (int part = 0; part < encryptedStrings.length; part++) {
            String encryptedString = encryptedStrings[part];
            int segmentLength = firstSegmentLengths[part];
            int position = 0;
            while (true) {
                char[] segmentChars = encryptedString.substring(position, position + segmentLength).toCharArray();
                int i = 0;
                do {
                    // The key index restarts at zero for every segment and wraps every seven
                    // chars, so char 8 of a segment uses xorKeys[1].
                    segmentChars[i] = (char) (segmentChars[i] ^ xorKeys[i % 7]);
                    i++;
                } while (i < segmentChars.length);
                decoded[count++] = new String(segmentChars).intern();
                position += segmentLength;
                if (position >= encryptedString.length()) {
                    break;
                }
                // The char just after a segment is read as the next segment's length and is
                // skipped before the next substring is taken.
                segmentLength = encryptedString.charAt(position);
                position++;
            }
        }
        lookupNames = decoded;
    }

    BuildPermissionHook() {
    }

    @Override
    String getName() {
        return lookupNames[0];
    }

    @Override
    boolean registerIfEnabled(final List<ProtectionHook> list) {
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[6]);
        // In debug mode the enabled state is reported, but the hook is never added to the list.
        if (Settings.debug) {
            return enabled;
        }
        if (enabled) {
            list.add(this);
            return true;
        }
        return false;
    }

    @Override
    boolean hasAccess(final Player player, final Location location, final int id, final byte data) {
        return canAccess(player, location, id, data);
    }

    @Override
    boolean canAccess(final Player player, final Location location, final int id, final byte data) {
        // Starts as allowed, so a failure outside debug mode falls through to true.
        boolean allowed = true;
        try {
            final Class<?> claimApi = Class.forName(lookupNames[1]);
            final Field apiValue = claimApi.getField(lookupNames[4]);
            final Method canBuild = claimApi.getMethod(lookupNames[5], Player.class, Location.class, Material.class);
            final Object permResolver = apiValue.get(claimApi);
            // Any non-null return means the reflected check objected, so access is refused; null
            // leaves access allowed.
            final Object entry = canBuild.invoke(permResolver, player, location, Material.DIRT);
            if (entry != null) {
                allowed = false;
            }
        } catch (final Exception | Error e) {
            // In debug mode a failure returns DebugLog.verbose instead of the default.
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (DebugLog.verbose) {
                e.printStackTrace();
            }
        }
        return allowed;
    }

    @Override
    boolean isMember(Player player, Location location) {
        boolean allowed = true;
        try {
            // Same steps as canAccess, but with the names at indexes 2, 3 and 7, so it can reach a
            // different class, field and method.
            final Class<?> claimApi = Class.forName(lookupNames[2]);
            final Field apiValue = claimApi.getField(lookupNames[3]);
            final Method canBuild = claimApi.getMethod(lookupNames[7], Player.class, Location.class, Material.class);
            final Object permResolver = apiValue.get(claimApi);
            final Object entry = canBuild.invoke(permResolver, player, location, Material.DIRT);
            if (entry != null) {
                allowed = false;
            }
        } catch (final Exception | Error e) {
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (DebugLog.verbose) {
                e.printStackTrace();
            }
        }
        return allowed;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        List<Chunk> chunkList = new ArrayList<>();
        // The result is a one-element list holding the chunk that contains location.
        chunkList.add(location.getChunk());
        return chunkList;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        // Each id query builds a new empty list, so this hook reports no owners or members and
        // callers may modify what they get.
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnerIdsByName(String playerName) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMemberIds(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMemberIdsByPlayer(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMemberIdsByName(String world) {
        return new ArrayList<>();
    }
}
