/*
 * Reports whether a player may act at a location by reflectively calling into a separately loaded
 * protection plugin, and registers itself into the shared hook list only when that plugin is
 * enabled. All class, method and plugin names come from the decodedStrings table, which the static
 * initializer builds once when the class loads. Access and membership checks each resolve a static
 * getter, an instance getter and a Player/Location check method, then chain the three calls. Any
 * failure in that chain counts as allowed, and the stack trace is printed first when
 * DebugLog.verbose is set. The chunk lookup and the owner and member id lookups do not call the
 * other plugin.
 */
package com.welvinia.dontthrowit.hooks;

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

class PlotHook extends ProtectionHook {
    /**
     * Filled once by the static initializer. Index 11 is the hook name, index 1 the plugin name,
     * and the rest are class and method names used for reflection.
     */
    private static final String[] decodedStrings;

    @Override
    String getName() {
        return decodedStrings[11];
    }

    @Override
    boolean registerIfEnabled(List<ProtectionHook> hooks) {
        boolean debug = Settings.debug;
        // The hook is added only when the plugin is enabled and Settings.debug is off, but the
        // return value reports the enabled state in both cases.
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(decodedStrings[1]);
        if (debug) {
            return enabled;
        }
        if (enabled) {
            hooks.add(this);
        }
        return enabled;
    }

    @Override
    boolean hasAccess(Player player, Location location, int typeId, byte data) {
        // Delegates so that interaction and build checks give the same answer for this plugin.
        return this.canAccess(player, location, typeId, data);
    }

    @Override
    boolean canAccess(Player player, Location location, int typeId, byte data) {
        boolean debug = Settings.debug;
        try {
            // The lookups repeat on every call. Entries 9, 2 and 0 name the holder class, its
            // no-argument static getter and the getter for the object that owns the check. Entries
            // 6 and 8 name the class and the two-argument check method that is invoked on that
            // object.
            Class<?> clazz = Class.forName(decodedStrings[9]);
            Method instanceGetter = clazz.getMethod(decodedStrings[2]);
            Method targetGetter = clazz.getMethod(decodedStrings[0]);
            clazz = Class.forName(decodedStrings[6]);
            Method checkMethod = clazz.getMethod(decodedStrings[8], Player.class, Location.class);
            Object instance = instanceGetter.invoke(null);
            Object target = targetGetter.invoke(instance);
            return (Boolean)checkMethod.invoke(target, player, location);
        }
        catch (Error | Exception throwable) {
            boolean result;
            try {
                result = DebugLog.verbose;
                if (debug) {
                    return result;
                }
                if (result) {
                    throwable.printStackTrace();
                }
            }
            catch (Exception exception) {
                throw exception;
            }
            // With debug off, a failed lookup or call grants access rather than blocking the
            // player.
            result = true;
            return result;
        }
    }

    @Override
    boolean isMember(Player player, Location location) {
        boolean debug = Settings.debug;
        try {
            // Same three-call chain as canAccess, but with entries 5, 7, 4, 3 and 10, so
            // membership can use a different class and method than the access check.
            Class<?> clazz = Class.forName(decodedStrings[5]);
            Method instanceGetter = clazz.getMethod(decodedStrings[7]);
            Method targetGetter = clazz.getMethod(decodedStrings[4]);
            clazz = Class.forName(decodedStrings[3]);
            Method checkMethod = clazz.getMethod(decodedStrings[10], Player.class, Location.class);
            Object instance = instanceGetter.invoke(null);
            Object target = targetGetter.invoke(instance);
            return (Boolean)checkMethod.invoke(target, player, location);
        }
        catch (Error | Exception throwable) {
            boolean result;
            try {
                result = DebugLog.verbose;
                if (debug) {
                    return result;
                }
                if (result) {
                    throwable.printStackTrace();
                }
            }
            catch (Exception exception) {
                throw exception;
            }
            result = true;
            return result;
        }
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        // Returns a new list that holds only the chunk containing location.
        ArrayList<Chunk> chunks = new ArrayList<Chunk>();
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        // Returns a new empty list on each call, so callers get no ids and can modify the list
        // without affecting later calls.
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnerIdsByName(String name) {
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
    List<UUID> getMemberIdsByName(String name) {
        return new ArrayList<>();
    }

    static {
        // Decodes the table into twelve interned strings. The loop reads segments from two encoded
        // parts in turn, and each segment becomes one entry in order.
        String[] strings = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = 16;
        int offset = -1;
        boolean lastPart = false;
        // the string table comes in two encoded parts, each a run of length-prefixed segments
        while (true) {
            // Pre-incrementing offset skips the length character that precedes every segment after
            // the first. The first segment starts at index 0 because offset begins at -1.
            char[] chars = encoded.substring(++offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int key;
                // The key for each character comes from its position modulo 7, so positions 2 and
                // 9 use the same key.
                switch (position % 7) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 95;
                        break;
                    case 4:
                        key = 70;
                        break;
                    case 5:
                        key = 84;
                        break;
                    default:
                        key = 93;
                        break;
                }
                chars[position] = (char)(chars[position] ^ key);
            } while (++position < chars.length);
            strings[count++] = new String(chars).intern();
            // When input remains, the character just after the segment gives the next segment's
            // length.
            if ((offset += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Once the first part is used up, decoding restarts on the second part with its own
            // first-segment length. The lastPart flag stops the loop after that part.
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = 11;
            offset = -1;
            lastPart = true;
        }
        decodedStrings = strings;
    }
}
