/*
 * Gives a protection plugin's claims, owners and members to the rest of the program through
 * reflection, so that plugin is only needed at run time. It registers itself only when a plugin
 * named in its string table is enabled. Every query first calls initReflectionHandles, which
 * resolves the shared static class and method handles once. Most queries then wrap the Location,
 * take the static manager, look up the region at that spot, and read chunks, owners or members
 * from it. Each query catches its failures and returns a fallback: true for the access checks, or
 * whatever list it has built so far.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;

@SuppressWarnings("ALL")
class ReflectiveWorldHook extends ProtectionHook {
    /**
     * Holds the decoded names of classes, methods and messages. Every reflective lookup and
     * message in the class reads from this table by index.
     */
    private static final String[] strings;

    // The string table is stored as two blocks of length-prefixed, XOR-encoded segments.
    static {
        // There are 35 slots, and count is the next free one. Each decoded segment fills one slot,
        // in order, across both blocks.
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // This is the first segment's length. The index starts at -1 because the loop increments
        // it before each substring.
        int segmentLength = 40;
        int index = -1;
        boolean lastBlock = false;
        while (true) {
            index++;
            // Takes segmentLength chars starting at index as one encoded entry.
            char[] chars = data.substring(index, index + segmentLength).toCharArray();
            int i = 0;
            do {
                int key;
                // The key depends only on the position within the current segment, repeating every
                // 7 chars. For example, chars 0 and 7 both use 109, and char 8 uses 84.
                switch (i % 7) {
                    case 0:
                        key = 109;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 33;
                        break;
                    case 4:
                        key = 38;
                        break;
                    case 5:
                        key = 121;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            // Interning lets equal names share one String instance.
            decoded[count++] = new String(chars).intern();
            index += segmentLength;
            // The char right after a segment holds the next segment's length. The loop does not
            // increment index here, so the next pass adds 1 to skip that length char.
            if (index < dataLength) {
                segmentLength = data.charAt(index);
                continue;
            }
            // After the first block runs out, the loop switches once to the second block, which
            // starts with segment length 39. The end of the second block ends decoding.
            if (lastBlock)
                break;
            lastBlock = true;
            data = "";
            dataLength = data.length();
            segmentLength = 39;
            index = -1;
        }
        strings = decoded;
        initialized = false;
    }

    @Override
    boolean registerIfEnabled(List<ProtectionHook> list) {
        // The hook joins the list only when the plugin named by strings[26] is enabled. The return
        // value tells the caller whether it joined.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(strings[26])) {
            list.add(this);
            return true;
        }
        return false;
    }

    /**
     * The flag is set once initReflectionHandles has run. The handles below are filled in, in
     * order, by that method.
     */
    private static boolean initialized;
    private static Class enumType;
    private static Class apiClass;
    private static Method canBuildAtMethod;
    private static Class locationWrapperClass;
    private static Method getWorldMethod;
    private static Method getChunkXMethod;
    private static Method getChunkZMethod;
    private static Constructor locationWrapperConstructor;
    private static Class setClass;
    private static Method getChunksMethod;
    private static Method getManagerMethod;
    private static Method regionLookupMethod;
    private static Method getInstanceMethod;
    private static Method getIdMethod;
    private static Class managerClass;
    private static Method getPlayerMethod;
    private static Class playerClass;
    private static Method getLocalPlayerMethod;
    private static Class optionsClass;
    private static Method valueOfMethod, getDefaultMethod, getForPlayerMethod;
    private static Class idClass;
    private static Method getDefaultIdMethod;
    private static Method lookupByNameMethod;
    private static Method getMembersMethod;
    private static Method getPlayerFromMethod;
    private static Class configClass;
    private static Method findMethod;
    private static Method getUuidsMethod;

    // Resolves all reflective handles once; failures are printed and leave the remaining handles unset.
    static void initReflectionHandles() {
        // Resolution runs at most once. Because the flag is set even after a failure, a handle
        // that failed stays null, and later queries hit a NullPointerException that their own
        // catch handles.
        if (initialized)
            return;
        try {
            // The enum type is optional. When it can't be loaded, enumType is null and the
            // String-typed overload of the build check is looked up instead.
            try {
                enumType = Class.forName(strings[16]);
            } catch (ClassNotFoundException e) {
                enumType = null;
            }
            apiClass = Class.forName(strings[8]);
            if (enumType == null)
                canBuildAtMethod = apiClass.getMethod(strings[11], Player.class, Location.class, String.class, boolean.class);
            else
                canBuildAtMethod = apiClass.getMethod(strings[32], Player.class, Location.class, enumType, boolean.class);

            // The manager class is resolved early because later lookups (getChunksMethod,
            // getMembersMethod, getUuidsMethod) take it as a parameter type or as their owner.
            managerClass = Class.forName(strings[34]);

            locationWrapperClass = Class.forName(strings[0]);
            getWorldMethod = locationWrapperClass.getMethod(strings[4]);
            getChunkXMethod = locationWrapperClass.getMethod(strings[30]);
            getChunkZMethod = locationWrapperClass.getMethod(strings[5]);
            locationWrapperConstructor = locationWrapperClass.getConstructor(Location.class);

            setClass = Class.forName(strings[7]);
            getChunksMethod = setClass.getMethod(strings[2], managerClass);

            getManagerMethod = setClass.getMethod(strings[10]);
            regionLookupMethod = setClass.getMethod(strings[24], locationWrapperClass);

            getInstanceMethod = Class.forName(strings[33]).getMethod(strings[15]);

            idClass = Class.forName(strings[3]);
            getDefaultIdMethod = idClass.getMethod(strings[15]);
            lookupByNameMethod = idClass.getMethod(strings[15], Object.class);
            getIdMethod = idClass.getMethod(strings[29]);

            playerClass = Class.forName(strings[17]);
            getLocalPlayerMethod = playerClass.getMethod(strings[31]);

            optionsClass = Class.forName(strings[13]);
            valueOfMethod = optionsClass.getMethod(strings[15], Object.class);
            getDefaultMethod = optionsClass.getMethod(strings[21]);
            getForPlayerMethod = optionsClass.getMethod(strings[27], Player.class);

            getMembersMethod = managerClass.getMethod(strings[25]);
            getPlayerFromMethod = playerClass.getMethod(strings[19]);

            configClass = Class.forName(strings[28]);
            findMethod = configClass.getMethod(strings[23], Class.class, String.class);
            getPlayerMethod = managerClass.getMethod(strings[22]);
            getUuidsMethod = managerClass.getMethod(strings[12], locationWrapperClass);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        // Set outside the try, so one failed lookup stops any retry until the class is reloaded.
        initialized = true;
    }

    @Override
    String getName() {
        return strings[14];
    }

    @Override
    boolean hasAccess(Player player, Location loc, int type, byte data) {
        return canAccess(player, loc, type, data);
    }

    @Override
    boolean canAccess(Player p, Location loc, int type, byte data) {
        initReflectionHandles();
        try {
            // The default flag argument is a plain string, which suits the String-typed overload
            // chosen when enumType is null.
            Object obj = strings[1];
            if (enumType != null) {
                Object[] values = enumType.getEnumConstants();
                // When the enum exists, its constants are scanned for the one whose mapped
                // accessor returns strings[18], ignoring case. If none matches, the string default
                // is passed.
                Method m = enumType.getMethod(NameResolver.mapMethodName(strings[9], enumType, new Class[0]));
                for (Object o : values)
                    if (((String) m.invoke(o)).equalsIgnoreCase(strings[18])) {
                        obj = o;
                        break;
                    }
            }
            // The build check is a static method, hence the null receiver. The trailing false
            // fills its boolean parameter.
            return (boolean) canBuildAtMethod.invoke(null, p, loc, obj, false);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // Any failure, including an Error, grants access rather than blocking the player.
        return true;
    }

    @Override
    boolean isMember(Player player, Location location) {
        initReflectionHandles();
        try {
            Object locationWrapper = locationWrapperConstructor.newInstance(location);
            Object regionManager = getManagerMethod.invoke(null);
            // The spot counts as a member match when the region found there equals the id of the
            // default identity.
            return regionLookupMethod.invoke(regionManager, locationWrapper)
                    .equals(getIdMethod.invoke(getDefaultIdMethod.invoke(null)));
        } catch (Exception | Error e) {
            if (DebugLog.verbose)
                e.printStackTrace();
        }
        // Failure also reports true here, so a broken hook never denies membership.
        return true;
    }

    private static Chunk toChunk(Object wrapperChunk) throws IllegalStateException {
        try {
            World world = (World) getWorldMethod.invoke(wrapperChunk);
            // The chunk coordinates come back as Long and are narrowed to int for
            // World.getChunkAt.
            Integer chunkX = Integer.valueOf(((Long) getChunkXMethod.invoke(wrapperChunk)).intValue());
            Integer chunkZ;
            if (chunkX == null)
                throw new IllegalStateException(strings[20]);
            chunkZ = Integer.valueOf(((Long) getChunkZMethod.invoke(wrapperChunk)).intValue());

            if (chunkZ == null)
                throw new IllegalStateException(strings[6]);
            return world.getChunkAt(chunkX, chunkZ);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the result is null, and getChunks adds that null to its list as it is.
        return null;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        initReflectionHandles();
        List<Chunk> chunks = new ArrayList<>();
        try {
            Object regionManager = getManagerMethod.invoke(null);
            Object locationWrapper = locationWrapperConstructor.newInstance(location);
            Object region = regionLookupMethod.invoke(regionManager, locationWrapper);
            // Each element of the returned set is converted by toChunk, so the list follows the
            // set's iteration order.
            for (Object o : (Set<Object>) getChunksMethod.invoke(getManagerMethod.invoke(null), region))
                chunks.add(toChunk(o));
        } catch (Exception | Error e) {
            if (DebugLog.verbose)
                e.printStackTrace();
        }
        return chunks;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        initReflectionHandles();
        List<UUID> uuids = new ArrayList<>();
        try {
            Object locationWrapper = locationWrapperConstructor.newInstance(location);
            Object regionManager = getManagerMethod.invoke(null);
            Object region = regionLookupMethod.invoke(regionManager, locationWrapper);
            // Each returned string must parse with UUID.fromString. A malformed one throws, is
            // caught below, and stops the list at the UUIDs parsed so far.
            for (String s : (Set<String>) getUuidsMethod.invoke(region, locationWrapper)) {
                uuids.add(UUID.fromString(s));
            }
        } catch (Exception | Error e) {
            if (DebugLog.verbose)
                e.printStackTrace();
        }
        return uuids;
    }

    @Override
    List<UUID> getOwnerIdsByName(String lastUsername) {
        initReflectionHandles();
        List<UUID> uuids = new ArrayList<>();
        try {
            // The name is looked up through the same static lookup that getMemberIdsByName uses.
            // The result then passes through the manager's getter and the player getter.
            Object fPlayerA = lookupByNameMethod.invoke(null, lastUsername);
            Object player = getPlayerMethod.invoke(fPlayerA);
            // At most one UUID is returned, and the list is empty if any step fails.
            uuids.add(((Player) getPlayerFromMethod.invoke(player)).getUniqueId());
        } catch (Exception | Error e) {
            if (DebugLog.verbose)
                e.printStackTrace();
        }
        return uuids;
    }

    @Override
    List<UUID> getMemberIds(Location location) {
        initReflectionHandles();
        List<UUID> uuids = new ArrayList<>();
        try {
            Object locationWrapper = locationWrapperConstructor.newInstance(location);
            Object regionManager = getManagerMethod.invoke(null);
            Object region = regionLookupMethod.invoke(regionManager, locationWrapper);
            for (Object object : (Set<Object>) getMembersMethod.invoke(region)) {
                Player player = (Player) getPlayerFromMethod.invoke(object);
                uuids.add(player.getUniqueId());
            }
        } catch (Exception | Error e) {
            if (DebugLog.verbose)
                e.printStackTrace();
        }
        return uuids;
    }

    @Override
    List<UUID> getMemberIdsByPlayer(Player player) {
        initReflectionHandles();
        List<UUID> uuids = new ArrayList<>();
        try {
            // Chains the default options object, its per-player view and that view's local player,
            // then reads the members of that local player.
            Object regionQuery = getForPlayerMethod.invoke(getDefaultMethod.invoke(null), player);
            Object localPlayer = getLocalPlayerMethod.invoke(regionQuery);
            for (Object object : (Set<Object>) getMembersMethod.invoke(localPlayer)) {
                Player p1 = (Player) getPlayerFromMethod.invoke(object);
                uuids.add(p1.getUniqueId());
            }
        } catch (Exception ignored) {
            /* failures yield the UUIDs collected so far */
        }
        // Unlike most other queries, only Exception is caught here, so an Error propagates.
        // Failures are not logged even in verbose mode.
        return uuids;
    }

    @Override
    List<UUID> getMemberIdsByName(String regionId) {
        initReflectionHandles();
        List<UUID> uuids = new ArrayList<>();
        try {
            // The region is found through the static name lookup, not by location. Its members are
            // then converted to Bukkit players for their UUIDs.
            Object region = lookupByNameMethod.invoke(null, regionId);
            for (Object object : (Set<Object>) getMembersMethod.invoke(region)) {
                Player player = (Player) getPlayerFromMethod.invoke(object);
                uuids.add(player.getUniqueId());
            }
        } catch (Exception ignored) {
            /* failures yield the UUIDs collected so far */
        }
        return uuids;
    }
}
