/*
 * Connects the plugin's protection checks to an external region plugin through reflection handles
 * held in static fields, and adds itself to the hook list when that plugin is enabled. hasAccess
 * and canAccess each invoke one stored check method on a shared handler object. isMember and
 * isProtectedBlock first get a provider, then a manager from it, and query the manager. Failed
 * calls in hasAccess and canAccess grant access. isMember returns whatever it had concluded before
 * the failure, and isProtectedBlock reports the block as unprotected. The chunk and id lookups do
 * not call the region plugin.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

class RegionHook extends ProtectionHook {
    /**
     * Decoded once in the static initializer. Index 0 is the hook name and index 1 is the plugin
     * name checked at registration.
     */
    private static final String[] decodedStrings;
    private static boolean initialized;
    /**
     * Shared by every instance and by the static isProtectedBlock. A call through a null handle
     * throws inside the try blocks, so it ends in that method's fallback.
     */
    private static Method getProviderMethod;
    private static Method getManagerMethod;
    private static Method getRegionsMethod;
    private static Method blockProtectedMethod;
    private static Method isMemberMethod;
    private static Object worldObject;
    private static Object handler;
    private static Method buildCheckMethod;
    private static Method interactCheckMethod;

    @Override
    String getName() {
        return decodedStrings[0];
    }

    @Override
    boolean registerIfEnabled(List<ProtectionHook> hooks) {
        boolean debug = Settings.debug;
        // The hook is added only when the plugin is enabled and Settings.debug is off. The return
        // value reports the enabled state in both cases.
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
        boolean debug = Settings.debug;
        try {
            // Interaction checks use interactCheckMethod, while canAccess uses buildCheckMethod,
            // both invoked on the same handler.
            return (Boolean)interactCheckMethod.invoke(handler, player, location);
        }
        catch (Throwable throwable) {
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
            catch (Throwable nested) {
                throw nested;
            }
            // With debug off, any failure, including a null handle or a non-Boolean result, grants
            // access.
            result = true;
            return result;
        }
    }

    @Override
    boolean canAccess(Player player, Location location, int typeId, byte data) {
        boolean debug = Settings.debug;
        try {
            return (Boolean)buildCheckMethod.invoke(handler, player, location);
        }
        catch (Throwable throwable) {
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
            catch (Throwable nested) {
                throw nested;
            }
            result = true;
            return result;
        }
    }

    @Override
    boolean isMember(Player player, Location location) {
        boolean debug = Settings.debug;
        // Starts as true, so a null worldObject or an empty region list means the player counts as
        // a member.
        boolean allowed = true;
        try {
            if (worldObject != null) {
                String playerName = player.getName();
                // The provider comes from a static method, and the manager is fetched from the
                // provider on every call rather than cached.
                Object provider = getProviderMethod.invoke(null);
                Object woningManagerObject = getManagerMethod.invoke(provider);
                List<?> woningList = (List)getRegionsMethod.invoke(woningManagerObject, location, worldObject);
                // the player must be a member of every region at the location
                for (Object region : woningList) {
                    boolean member;
                    try {
                        boolean current = allowed;
                        if (debug) {
                            return current;
                        }
                        if (!debug && current) {
                            // Comparing with allowed, which is true on this branch, turns the
                            // Boolean into a plain boolean. A null result throws and ends the
                            // loop.
                            Boolean isMember = (Boolean)isMemberMethod.invoke(woningManagerObject, region, playerName);
                            member = isMember == allowed;
                        } else {
                            // Once one region fails, later regions are not queried. For example,
                            // with regions A and B where only A has the player, allowed goes from
                            // true to false.
                            member = false;
                        }
                        if (debug) {
                            member = allowed;
                        }
                    }
                    catch (Exception exception) {
                        throw exception;
                    }
                    allowed = member;
                }
            }
        }
        catch (Error | Exception throwable) {
            boolean verbose;
            try {
                verbose = DebugLog.verbose;
                if (debug) {
                    return verbose;
                }
                if (verbose) {
                    throwable.printStackTrace();
                }
            }
            catch (Exception exception) {
                throw exception;
            }
        }
        return allowed;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        ArrayList<Chunk> chunks = new ArrayList<Chunk>();
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getOwnerIdsByName(String name) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIds(Location location) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIdsByPlayer(Player player) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIdsByName(String name) {
        return new ArrayList<UUID>();
    }

    /**
     * Static, so it can be called without a registered hook instance. Unlike the access checks, a
     * failure leaves isProtected false, so the block is treated as unprotected.
     */
    public static boolean isProtectedBlock(Block block) {
        boolean result;
        boolean debug = Settings.debug;
        boolean isProtected = false;
        try {
            Object provider = getProviderMethod.invoke(null);
            Object woningManagerObject = getManagerMethod.invoke(provider);
            isProtected = (Boolean)blockProtectedMethod.invoke(woningManagerObject, block);
        }
        catch (Throwable throwable) {
            try {
                result = DebugLog.verbose;
                if (debug) {
                    return result;
                }
                if (result) {
                    throwable.printStackTrace();
                }
            }
            catch (Throwable nested) {
                throw nested;
            }
        }
        result = isProtected;
        return result;
    }

    static {
        // Decodes two interned strings from one encoded run. Every segment after the first is
        // preceded by one character holding its length.
        String[] strings = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = 13;
        int offset = -1;
        // the string table is a run of length-prefixed encoded segments
        while (true) {
            // Pre-incrementing offset skips that length character. Starting at -1 makes the first
            // segment begin at index 0.
            char[] chars = encoded.substring(++offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int key;
                // The position modulo 7 picks one of seven keys, so the key pattern repeats every
                // seven characters.
                switch (position % 7) {
                    case 0:
                        key = 48;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 65;
                        break;
                    case 4:
                        key = 25;
                        break;
                    case 5:
                        key = 68;
                        break;
                    default:
                        key = 42;
                        break;
                }
                chars[position] = (char)(chars[position] ^ key);
            } while (++position < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += segmentLength) >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(offset);
        }
        decodedStrings = strings;
        // Cleared here and not set anywhere else in this class.
        initialized = false;
    }
}
