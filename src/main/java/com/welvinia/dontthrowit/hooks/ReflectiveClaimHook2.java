/*
 * Checks build access for one protection plugin through reflection, using class and method names
 * from a static table decoded once at class load. The first check resolves a location class, its
 * constructor that takes a Bukkit Location, and a one-argument method on a utility class, then
 * caches them in static fields for later calls. Each check wraps the Bukkit location in that
 * class, passes it to the cached method, and refuses access when the result is non-null. The hook
 * joins the caller's list only when the named plugin is enabled and debug mode is off, and its
 * chunk and id queries return fixed answers.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

class ReflectiveClaimHook2 extends ProtectionHook {

    private static final String[] lookupNames;

    static {
        // Each encrypted string holds length-prefixed segments, XOR-ed with a rotating key
        String[] decoded = new String[5];
        int count = 0;
        String[] encryptedStrings = new String[]{"", ""};
        // Length of each string's first segment; the lengths of later segments are read from the
        // string itself.
        int[] firstSegmentLengths = new int[]{33, 14};
        char[] xorKeys = new char[]{'7', ':', 'x', 'E', 'a', '7', 'Y'};
        for (int part = 0; part < encryptedStrings.length; part++) {
            String encryptedString = encryptedStrings[part];
            int segmentLength = firstSegmentLengths[part];
            int position = 0;
            while (true) {
                char[] segmentChars = encryptedString.substring(position, position + segmentLength).toCharArray();
                int i = 0;
                do {
                    // The key index restarts at zero for every segment and wraps every seven
                    // chars, so char 9 of a segment uses xorKeys[2].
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

    /**
     * Becomes true once a lookup has been accepted, so later calls skip the reflection work.
     */
    private static boolean loaded = false;

    private static Class<?> claimApi;
    private static Class<?> claimApiUtils;
    private static Method canBuild;

    /**
     * Constructor of the looked-up class that takes a Bukkit Location; it wraps each location that
     * is queried.
     */
    private static Constructor locationConstructor;

    private static void loadClasses() {
        if (loaded) return;
        boolean result = true;
        try {
            claimApi = Class.forName(lookupNames[0]);
            locationConstructor = claimApi.getConstructor(Location.class);
            claimApiUtils = Class.forName(lookupNames[1]);
            // Public method on the utility class that takes a single argument of the looked-up
            // class.
            canBuild = claimApiUtils.getMethod(lookupNames[3], claimApi);
        } catch (Exception err) {
            if (Settings.debug) {
                // With debug on, loaded takes the value of DebugLog.verbose, so when verbose is
                // off the lookup runs again on the next call.
                result = DebugLog.verbose;
            } else if (DebugLog.verbose) {
                err.printStackTrace();
            }
        }
        // a failed lookup is not retried
        loaded = result;
    }

    @Override
    boolean registerIfEnabled(final List<ProtectionHook> list) {
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[2]);
        // In debug mode the enabled state is reported, but the hook is never added to the list.
        if (Settings.debug) {
            return enabled;
        }
        if (enabled) {
            list.add(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    String getName() {
        return lookupNames[4];
    }

    @Override
    boolean hasAccess(final Player player, final Location location, final int id, final byte data) {
        return canAccess(player, location, id, data);
    }

    @Override
    boolean canAccess(final Player player, final Location location, final int id, final byte data) {
        // Runs the one-time lookup before the cached constructor and method are used.
        loadClasses();
        try {
            final Object claimLocation = locationConstructor.newInstance(location);
            // The null receiver calls the method as a static one; any non-null result refuses
            // access.
            final Object entry = canBuild.invoke(null, claimLocation);
            if (entry != null) return false;
        } catch (final Exception | Error e) {
            // In debug mode a failure returns DebugLog.verbose; otherwise execution falls through
            // and access is allowed.
            if (Settings.debug) return DebugLog.verbose;
            if (DebugLog.verbose) e.printStackTrace();
        }
        return true;
    }

    @Override
    boolean isMember(Player player, Location location) {
        // Runs exactly the same build test as canAccess and treats its outcome as membership.
        loadClasses();
        try {
            final Object claimLocation = locationConstructor.newInstance(location);
            final Object entry = canBuild.invoke(null, claimLocation);
            if (entry != null) {
                return false;
            }
        } catch (final Exception | Error e) {
            if (Settings.debug) return DebugLog.verbose;
            if (DebugLog.verbose) e.printStackTrace();
        }
        return true;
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
