/*
 * Answers protection queries for a chunk-claim system without compiling against it, by reaching
 * its classes through reflection. Each query first calls initReflection, which resolves classes
 * and methods once using names from the strings table filled by the static initializer. The common
 * path wraps the Bukkit chunk of a location, asks the claim system's chunk manager for the claim
 * entry covering it, and reads that entry's name, which is then compared to a player name or
 * resolved as one. Exceptions and errors inside each query are caught and turned into a fallback
 * result: an empty list, false from isMember, or usually true from canAccess. Much of the
 * behaviour branches on Settings.debug.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

/**
 * A ProtectionHook for chunk claims, accessed through reflection.
 */
class ChunkClaimHook extends ProtectionHook {

     /**
      * Guards initReflection so the lookups run at most once; it is set after the try, so a lookup
      * that throws leaves every later field null and is not retried, and queries then fail into
      * their own catch blocks.
      */
     private static boolean initialized;
     private static Class serverClass;
     private static Method getServerMethod;
     private static Method getWorldManagerMethod;
     private static Class regionClass;
     private static Method getMembersMethod;
     private static Method getLocationMethod;
     private static Class dataClass;
     private static Method getDataMethod;
     private static Method getRegionsMethod;
     private static Class managerClass;
     private static Method getManagerMethod;
     private static Class handlerClass;
     private static Method getChunkManagerMethod;
     private static Method getWorldDataMethod;
     private static Method getServerWorldMethod;
     private static Method getRegionByNameMethod;
     private static Class playerClass;
     private static Method getPlayerRegionMethod;
     private static Method getPlayerEntryMethod;
     private static Class chunkClass;
     private static Class worldClass;
     private static Class chunkWrapperClass;
     private static Method getChunkMethod;
     private static Field cacheField;
     /**
      * Value of a static field on chunkClass, read during initialization; outside debug mode
      * getChunks uses it as the guard that lookup succeeded and as the map whose values it scans.
      */
     private static Object cache;
     private static Method getWrapMethod;
     private static Constructor chunkWrapperConstructor;
     private static Class entryClass;
     private static Method getNameMethod;
     private static Method getEntryChunkMethod;
     /**
      * Holds the 31 names decoded by the static initializer; initReflection, getName and
      * registerIfEnabled read fixed indices from it.
      */
     private static final String[] strings;

    // Looks up the reflected classes and members once; lookup failures are printed
    private static void initReflection() {
       // Returning early keeps repeated queries from redoing Class.forName and getMethod on every
       // call.
       if (initialized) return;
        try {
            // Each lookup depends on a class found above it, so the order cannot be shuffled; the
            // first one that throws stops the rest.
            serverClass = Class.forName(strings[24]);
            getServerMethod = serverClass.getMethod(strings[30]);
            getWorldManagerMethod = serverClass.getMethod(strings[19]);
            regionClass = Class.forName(strings[25]);
            getMembersMethod = regionClass.getMethod(strings[8]);
            getLocationMethod = regionClass.getMethod(strings[14]);
            dataClass = Class.forName(strings[18]);
            getDataMethod = dataClass.getMethod(strings[9]);
            getRegionsMethod = dataClass.getMethod(strings[20]);
            managerClass = Class.forName(strings[4]);
            getManagerMethod = managerClass.getMethod(strings[1]);
            handlerClass = Class.forName(strings[11]);
            getChunkManagerMethod = handlerClass.getMethod(strings[17]);
            getWorldDataMethod = handlerClass.getMethod(strings[21]);
            getServerWorldMethod = handlerClass.getMethod(strings[16]);
            getRegionByNameMethod = Class.forName(strings[22]).getMethod(strings[23], String.class);
            playerClass = Class.forName(strings[7]);
            getPlayerRegionMethod = playerClass.getMethod(strings[6], OfflinePlayer.class);
            getPlayerEntryMethod = playerClass.getMethod(strings[5], Player.class);
            chunkClass = Class.forName(strings[27]);
            worldClass = Class.forName(strings[3]);
            chunkWrapperClass = Class.forName(strings[28]);
            getChunkMethod = chunkWrapperClass.getMethod(strings[26]);
            cacheField = chunkClass.getField(strings[2]);
            // Passing null works because the field is read as a static, so no instance of
            // chunkClass is needed.
            cache = cacheField.get(null);
            getWrapMethod = chunkClass.getMethod(strings[29], chunkWrapperClass);
            chunkWrapperConstructor = chunkWrapperClass.getConstructor(Chunk.class);
            entryClass = Class.forName(strings[12]);
            getNameMethod = entryClass.getMethod(strings[15]);
            getEntryChunkMethod = entryClass.getMethod(strings[13]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        initialized = true;
    }

    @Override
    String getName() { return strings[10]; }

    @Override
    boolean registerIfEnabled(List<ProtectionHook> hooks) {
        // Outside debug mode the hook joins the list only when the plugin named by strings[0] is
        // enabled, and the return value reports that state; in debug mode the state is returned
        // but the list is left untouched.
        boolean pluginEnabled = Bukkit.getServer().getPluginManager().isPluginEnabled(strings[0]);
        if (Settings.debug) {
            return pluginEnabled;
        }
        if (pluginEnabled) {
            hooks.add(this);
            return true;
        }
        return false;
    }

    /**
     * Delegates wholly to canAccess, so both checks always give the same answer.
     */
    @Override
    boolean hasAccess(Player player, Location loc, int id, byte data) {
        return canAccess(player, loc, id, data);
    }

    @Override
    boolean canAccess(Player player, Location location, int id, byte data) {
        initReflection();
        try {
            // Chains server, world manager and chunk manager; getServerMethod is called with a
            // null target, so it must be static.
            Object serverWorldManagerInstance = getChunkManagerMethod.invoke(getWorldManagerMethod.invoke(getServerMethod.invoke(null)));
            Object chunkWrapperObject = chunkWrapperConstructor.newInstance(location.getChunk());
            // The chunk manager maps the wrapper of the Bukkit chunk to the claim entry covering
            // it.
            Object chunkObject = getWrapMethod.invoke(serverWorldManagerInstance, chunkWrapperObject);
            String chunkCoordinateSet = (String) getNameMethod.invoke(chunkObject);
            if (Settings.debug) {
                return chunkCoordinateSet.equals(chunkCoordinateSet);
            }
            // An unclaimed chunk, one whose entry name is null, grants access; otherwise only a
            // player whose name equals the claim name passes, compared case-sensitively, so a
            // claim named "Ab" rejects player "ab".
            return (chunkCoordinateSet != null) ? player.getName().equals(chunkCoordinateSet) : true;
        } catch (Exception | Error exception) {
            // Outside debug mode any failure grants access, printing the trace only when
            // DebugLog.verbose is set; in debug mode the verbose flag itself is the answer.
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (DebugLog.verbose) {
                exception.printStackTrace();
                return true;
            }
            return true;
        }
    }

    @Override
    boolean isMember(Player player, Location location) {
        initReflection();
        try {
            // getOwnerIds catches its own failures and returns at most one UUID, so this is true
            // only when the player is the player named by the claim.
            return getOwnerIds(location).contains(player.getUniqueId());
        } catch (Exception | Error exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        List<Chunk> matchingChunks = new ArrayList<>();
        initReflection();
        try {
            // Outside debug mode a null cache ends the search with an empty list; otherwise the
            // server object is still fetched through getServerMethod, and cache serves only as the
            // guard.
            Object serverObject = cache;
            if (!Settings.debug) {
                if (serverObject == null) {
                    return matchingChunks;
                }
                serverObject = getServerMethod.invoke(null);
            }
            Object serverWorldManagerInstance = getWorldManagerMethod.invoke(serverObject);
            Object serverManagerWorldHandlerObject = getChunkManagerMethod.invoke(serverWorldManagerInstance);
            Object chunkWrapperObject = chunkWrapperConstructor.newInstance(location.getChunk());
            Object chunkObject = getWrapMethod.invoke(serverManagerWorldHandlerObject, chunkWrapperObject);
            String chunkCoordinateSet = (String) getNameMethod.invoke(chunkObject);
            Object chunkSource = chunkCoordinateSet;
            if (!Settings.debug) {
                if (chunkSource == null) {
                    return matchingChunks;
                }
                // Outside debug mode a null claim name returns the empty list, and the scan then
                // runs over the values of cache cast to Map.
                chunkSource = cache;
            }
            for (Object obj : ((Map) chunkSource).values()) {
                String coords = (String) getNameMethod.invoke(obj);
                if (Settings.debug) {
                    return matchingChunks;
                }
                // Calling equals on the claim name means entries whose name is null simply fail
                // the test; each match is unwrapped from its entry to the chunk wrapper, then to
                // the Bukkit Chunk inside it.
                if (chunkCoordinateSet.equals(coords)) {
                    matchingChunks.add((Chunk) getChunkMethod.invoke(getEntryChunkMethod.invoke(obj)));
                }
            }
        } catch (Exception | Error exception) {
            // A failure partway through the scan still returns the chunks already collected.
            exception.printStackTrace();
        }
        return matchingChunks;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        List<UUID> owners = new ArrayList<>();
        initReflection();
        try {
            Object gameServer = getServerMethod.invoke(null);
            Object worldManager = getWorldManagerMethod.invoke(gameServer);
            Object chunkManager = getChunkManagerMethod.invoke(worldManager);
            Object chunkWrapperObject = chunkWrapperConstructor.newInstance(location.getChunk());
            Object chunkObject = getWrapMethod.invoke(chunkManager, chunkWrapperObject);
            String chunkCoordinateSet = (String) getNameMethod.invoke(chunkObject);
            // Outside debug mode an unclaimed chunk gives an empty list; otherwise the claim name
            // is resolved with Bukkit.getOfflinePlayer, so the list holds at most one UUID.
            if (Settings.debug || chunkCoordinateSet != null) {
                owners.add(Bukkit.getOfflinePlayer(chunkCoordinateSet).getUniqueId());
            }
        } catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return owners;
    }

    @Override
    List<UUID> getOwnerIdsByName(String worldName) {
        List<UUID> owners = new ArrayList<>();
        initReflection();
        try {
            Object server = getServerMethod.invoke(null);
            Object worldManager = getWorldManagerMethod.invoke(server);
            // The chunk manager result is discarded; only the call itself is made.
            getChunkManagerMethod.invoke(worldManager);
            // getServerWorldMethod is also called with a null target, so the region lookup starts
            // from a static accessor rather than the world manager above.
            Object world = getServerWorldMethod.invoke(null);
            Object region = getRegionByNameMethod.invoke(world, worldName);
            Location location = (Location) getLocationMethod.invoke(region);
            // Reuses the chunk-based owner lookup on the region's location; a failure before this
            // line leaves the empty list created above, and a failure inside getOwnerIds yields
            // that method's own empty list.
            owners = getOwnerIds(location);
        } catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return owners;
    }

    @Override
    List<UUID> getMemberIds(Location location) {
        List<UUID> members = new ArrayList<>();
        initReflection();
        try {
            Object server = getServerMethod.invoke(null);
            Object world = getWorldManagerMethod.invoke(server);
            Object chunkManager = getChunkManagerMethod.invoke(world);
            Object chunkWrapperObject = chunkWrapperConstructor.newInstance(location.getChunk());
            // Members are reached through the claim owner rather than the chunk: chunk entry,
            // claim name, offline player, player region, its manager, its regions, then the member
            // list.
            Object chunkObject = chunkWrapperObject;
            if (!Settings.debug) {
                // Outside debug mode each step checks the previous result and returns the empty
                // list on null before calling the next reflected method.
                if (chunkObject == null) {
                    return members;
                }
                chunkObject = getWrapMethod.invoke(chunkManager, chunkWrapperObject);
            }
            Object ownerObject = chunkObject;
            if (!Settings.debug) {
                if (ownerObject == null) {
                    return members;
                }
                ownerObject = getNameMethod.invoke(chunkObject);
            }
            String chunkCoordinateSet = (String) ownerObject;
            if (!Settings.debug && chunkCoordinateSet == null) {
                return members;
            }
            OfflinePlayer OfflinePlayer = Bukkit.getOfflinePlayer(chunkCoordinateSet);
            // The world data accessor is called on the world manager object, which this method
            // holds in the variable named world.
            Object playerManager = getWorldDataMethod.invoke(world);
            Object playerRegion = getPlayerRegionMethod.invoke(playerManager, OfflinePlayer);
            Object playerRegionData = getManagerMethod.invoke(playerRegion);
            Object regionsObject = getRegionsMethod.invoke(playerRegionData);
            Object membersObject = regionsObject;
            if (!Settings.debug) {
                if (membersObject == null) {
                    return members;
                }
                membersObject = getMembersMethod.invoke(regionsObject);
            }
            // The list comes straight from the claim system through an unchecked cast, so its
            // elements are not verified to be UUIDs, and changes made to it act on that list.
            return (List<UUID>) membersObject;
        } catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return members;
    }

    @Override
    List<UUID> getMemberIdsByPlayer(Player player) {
        List<UUID> members = new ArrayList<>();
        initReflection();
        try {
            Object server = getServerMethod.invoke(null);
            Object manager = getWorldManagerMethod.invoke(server);
            Object managerData = getWorldDataMethod.invoke(manager);
            // Follows the same member chain as getMemberIds but starts from the online Player,
            // skipping the chunk and claim-name lookup.
            Object playerRegion = getPlayerEntryMethod.invoke(managerData, player);
            Object regionsObject = getRegionsMethod.invoke(playerRegion);
            Object membersObject = regionsObject;
            if (!Settings.debug) {
                if (membersObject == null) {
                    return members;
                }
                membersObject = getMembersMethod.invoke(regionsObject);
            }
            members = (List<UUID>) membersObject;
        } catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return members;
    }

    @Override
    List<UUID> getMemberIdsByName(String name) {
        List<UUID> members = new ArrayList<>();
        initReflection();
        try {
            Object server = getServerMethod.invoke(null);
            Object worldManager = getWorldManagerMethod.invoke(server);
            getChunkManagerMethod.invoke(worldManager);
            Object world = getServerWorldMethod.invoke(null);
            // A region name that is not found gives a null region and, outside debug mode, the
            // empty list.
            Object region = getRegionByNameMethod.invoke(world, name);
            Object regionObject = region;
            if (!Settings.debug) {
                if (regionObject == null) {
                    return members;
                }
                regionObject = getMembersMethod.invoke(region);
            }
            members = (List<UUID>) regionObject;
        } catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return members;
    }

    // Decodes the packed string tables; each part is prefixed by its length
    static {
        // Sized to 31 to hold every index from 0 to 30 that the methods above read.
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Each part of a table is preceded by one character holding its length; this is the length
        // of the first part, whose prefix is not stored.
        char partLength = '\b';
        int position = -1;
        boolean lastTable = false;
        while (true) {
            // The pre-increment steps past the length character, and because arguments are
            // evaluated left to right the end index already uses the new position, so the part is
            // the next partLength characters.
            char[] part = packed.substring(++position, position + partLength).toCharArray();
            int index = 0;
            // each character is XORed with a key that repeats every 7 characters
            do {
                char key;
                // The key is chosen by index modulo 7, and index restarts at 0 for each part, so
                // every part begins the cycle afresh.
                switch (index % 7) {
                case 0:
                    key = '$';
                    break;

                case 1:
                    key = 'o';
                    break;

                case 2:
                    key = '}';
                    break;

                case 3:
                    key = 'I';
                    break;

                case 4:
                    key = '\037';
                    break;

                case 5:
                    key = 'a';
                    break;

                default:
                    key = '1';
                    break;
                }
                // XOR is its own inverse, so applying the same key recovers the stored character.
                part[index] = (char) (part[index] ^ key);
                index++;
            } while (index < part.length);
            // Interning lets equal names share one String instance.
            decoded[count++] = new String(part).intern();
            // After skipping the part, a position still inside the table points at the next part's
            // length character.
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            // The loop ends only after the second table has been read.
            if (lastTable) {
                break;
            }
            // Switches to the second table with its own first-part length and marks it as the last
            // table.
            packed = "";
            packedLength = "".length();
            partLength = '\r';
            position = -1;
            lastTable = true;
        }
        strings = decoded;
        // Leaves initReflection to run its lookups on the first query.
        initialized = false;
    }
}
