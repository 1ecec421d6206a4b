/*
 * Answers region-protection questions for a Bukkit server by calling a region plugin entirely
 * through reflection, so nothing from that plugin is needed at compile time. registerIfEnabled
 * adds the hook to the caller's list only when the plugin is enabled and a probe class loads. Each
 * reflective query method first calls loadReflection, which resolves method handles, the region
 * container and manager, and six flag objects into static fields shared by all instances.
 * Permission checks build a flag array, turn the player into the plugin's form and run a flag
 * query at the location, while region lookups go from the Bukkit world to a per-world region set
 * to the ids or regions at a point. Outside debug mode, failed permission checks answer true and
 * failed lookups return null or what was found so far.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;
import com.welvinia.dontthrowit.bridge.reflect.ReflectiveBridge;

class WorldGuardReflectionHook extends ProtectionHook {
    /**
     * Guards loadReflection; being static, resolution happens once per class load rather than once
     * per hook instance.
     */
    private static boolean loaded;
    /**
     * Obtained from the root object and used only to fetch regionManager.
     */
    private static Object regionContainer;
    private static Method getLocationKey;
    private static Method getRegionId;
    private static Method toBlockVector;
    private static Method getRegionManager;
    /**
     * Receiver for getRegions and getRegionMap in every query; if resolution stopped before it was
     * set, those queries throw into their own catch blocks.
     */
    private static Object regionManager;
    private static Method getRegions;
    private static Method getRegionMap;
    private static Method getRegionIds;
    private static Method getPriorityRegions;
    private static Method getPriority;
    private static Method getWorldKey;
    /**
     * Component type of the flag arrays that the permission checks build with Array.newInstance
     * and pass to queryFlagMethod.
     */
    private static Class flagType;
    private static Method queryFlagMethod;
    /**
     * Flag objects matched by name in the plugin's flag registry; any flag whose name never
     * appears stays null.
     */
    private static Object buildFlag;
    private static Object placeFlag;
    private static Object breakFlag;
    private static Object interactFlag;
    private static Object useFlag;
    private static Object chestFlag;
    /**
     * Set by registerIfEnabled and handed to ReflectiveBridge to turn a Player into the query's
     * player argument; it is null until registration has run.
     */
    private static Plugin regionPlugin;
    /**
     * Filled once by the static initializer; every class name, method name, flag name and message
     * in this hook is read from it by index.
     */
    private static final String[] strings;

    static {
        // Decodes the string table: length-prefixed chunks, each XOR'ed with a seven-step key
        String[] decoded = new String[43];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 7;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 90;
                        break;
                    case 4:
                        key = 84;
                        break;
                    case 5:
                        key = 25;
                        break;
                    default:
                        key = 70;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                // The character after each chunk gives the length of the next one, so the table is
                // walked without separators.
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // When the first part runs out the loop restarts once on a second part, and secondPart
            // makes the next exhaustion end the loop.
            encoded = "";
            length = encoded.length();
            chunkLength = '7';
            position = -1;
            secondPart = true;
        }
        strings = decoded;
        // Left false so the first query triggers loadReflection's lookups.
        loaded = false;
    }

    // Resolves the region API through reflection once; marks itself loaded even when resolving fails
    static void loadReflection() {
        if (loaded) {
            return;
        }
        int state;
        // The labelled block lets the debug check jump past the assignment of 1; on the normal
        // path state becomes 1 after the try, so loaded turns true whether resolution finished or
        // threw.
        done: {
            try {
                // Handles are stored as soon as each is found, so an exception part way leaves the
                // later fields null; callers then fail inside their own try blocks and take their
                // fallback.
                Class adapterClass = Class.forName(strings[8]);
                getLocationKey = adapterClass.getMethod(strings[5], Location.class);
                Class positionClass = Class.forName(strings[3]);
                getRegionId = adapterClass.getMethod(strings[2], World.class);
                toBlockVector = adapterClass.getMethod(strings[7], Location.class);
                Class rootClass = Class.forName(strings[40]);
                Method instanceGetter = rootClass.getMethod(strings[24]);
                Method containerGetter = rootClass.getMethod(strings[35]);
                // Invoked with a null receiver, so this only succeeds for a static method; its
                // result is the root from which the container and flag registry are read.
                Object root = instanceGetter.invoke(null);
                regionContainer = containerGetter.invoke(root);
                getRegionManager = Class.forName(strings[30]).getMethod(strings[27]);
                Class managerClass = Class.forName(strings[41]);
                // The manager is read from the container, so it can only be fetched after
                // regionContainer is set.
                regionManager = getRegionManager.invoke(regionContainer);
                Class worldClass = Class.forName(strings[32]);
                getRegions = managerClass.getMethod(strings[39], worldClass);
                getRegionMap = managerClass.getMethod(strings[16]);
                Class regionsClass = Class.forName(strings[18]);
                getRegionIds = regionsClass.getMethod(strings[26], positionClass);
                getPriorityRegions = regionsClass.getMethod(strings[14], positionClass);
                Class regionClass = Class.forName(strings[12]);
                getPriority = regionClass.getMethod(strings[23]);
                getWorldKey = regionClass.getMethod(strings[42]);
                flagType = Class.forName(strings[10]);
                Class flagArrayClass = Class.forName(strings[21]);
                Class queryClass = Class.forName(strings[4]);
                Class playerClass = Class.forName(strings[15]);
                Class locationClass = Class.forName(strings[31]);
                // The query method takes a location, a player and a flag array; callers invoke it
                // on the object that getRegionMap returns.
                queryFlagMethod = queryClass.getMethod(strings[17], locationClass, playerClass, flagArrayClass);
                Object registry = rootClass.getMethod(strings[19]).invoke(root);
                List flags = (List) Class.forName(strings[29]).getMethod(strings[34]).invoke(registry);
                Method nameGetter = Class.forName(strings[1]).getMethod(strings[0]);
                for (Object flag : flags) {
                    String name = (String) nameGetter.invoke(flag);
                    int index = -1;
                    // The hash picks a candidate case and equals confirms it, because different
                    // names can share a hash; a name matching no case leaves index at -1 and the
                    // flag is skipped.
                    state = name.hashCode();
                    if (Settings.debug) {
                        break done;
                    }
                    switch (state) {
                        case 94094958:
                            if (name.equals(strings[25])) {
                                index = 0;
                            }
                            break;
                        case -219688001:
                            if (name.equals(strings[37])) {
                                index = 1;
                            }
                            break;
                        case -206941241:
                            if (name.equals(strings[22])) {
                                index = 2;
                            }
                            break;
                        case 570398262:
                            if (name.equals(strings[20])) {
                                index = 3;
                            }
                            break;
                        case 116103:
                            if (name.equals(strings[9])) {
                                index = 4;
                            }
                            break;
                        case -1885863784:
                            if (name.equals(strings[33])) {
                                index = 5;
                            }
                            break;
                        default:
                            break;
                    }
                    // If the registry lists two flags that match the same name, the later one
                    // overwrites the earlier.
                    switch (index) {
                        case 0:
                            buildFlag = flag;
                            break;
                        case 1:
                            placeFlag = flag;
                            break;
                        case 2:
                            breakFlag = flag;
                            break;
                        case 3:
                            interactFlag = flag;
                            break;
                        case 4:
                            useFlag = flag;
                            break;
                        case 5:
                            chestFlag = flag;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // The trace is printed but nothing is rethrown, so loadReflection never fails its
                // caller.
                e.printStackTrace();
            }
            state = 1;
        }
        loaded = (state & 1) != 0;
    }

    WorldGuardReflectionHook() {
    }

    @Override
    String getName() {
        // The same table entry is used as the plugin name looked up in registerIfEnabled.
        return strings[11];
    }

    @Override
    boolean registerIfEnabled(List<ProtectionHook> list) {
        boolean hooked = false;
        // The enabled check comes first; the plugin lookup and class probe run only when it
        // passes.
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(strings[6]);
        if (Settings.debug) {
            return enabled;
        }
        if (enabled) {
            PluginManager pluginManager = Bukkit.getServer().getPluginManager();
            regionPlugin = pluginManager.getPlugin(strings[11]);
            try {
                // If this class cannot be loaded, the ClassNotFoundException or linkage error
                // lands in the Throwable catch, the hook is not added and false is returned.
                Class.forName(strings[36]);
                list.add(this);
                hooked = true;
                System.out.println(strings[28]);
            } catch (Throwable ignored) {
            }
        }
        return hooked;
    }

    @Override
    boolean hasAccess(Player player, Location location, int id, byte data) {
        loadReflection();
        try {
            // The query object is fetched again from the shared manager on each call.
            Object query = getRegionMap.invoke(regionManager);
            Object flags = Array.newInstance(flagType, 3);
            Array.set(flags, 0, buildFlag);
            Array.set(flags, 1, placeFlag);
            // Whatever ReflectiveBridge.invoke returns for the plugin and this player is passed as
            // the query's player argument.
            Object regionPlayer = ReflectiveBridge.invoke(regionPlugin, strings[38], new Object[]{player});
            Object target = toBlockVector.invoke(null, location);
            // The unboxing cast throws NullPointerException if the query returns null, which the
            // catch turns into the fallback answer.
            return (Boolean) queryFlagMethod.invoke(query, target, regionPlayer, flags);
        } catch (Exception | Error e) {
            // Outside debug mode every failure answers true, so a broken or missing region API
            // never blocks the action; verbose only decides whether the trace is printed.
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (!DebugLog.verbose) {
                return true;
            }
            e.printStackTrace();
            return true;
        }
    }

    @Override
    boolean canAccess(Player player, Location location, int id, byte data) {
        loadReflection();
        try {
            Object query = getRegionMap.invoke(regionManager);
            // Unlike hasAccess, all three slots are filled, adding the break flag.
            Object flags = Array.newInstance(flagType, 3);
            Array.set(flags, 0, buildFlag);
            Array.set(flags, 1, placeFlag);
            Array.set(flags, 2, breakFlag);
            Object regionPlayer = ReflectiveBridge.invoke(regionPlugin, strings[38], new Object[]{player});
            Object target = toBlockVector.invoke(null, location);
            return (Boolean) queryFlagMethod.invoke(query, target, regionPlayer, flags);
        } catch (Exception | Error e) {
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (!DebugLog.verbose) {
                return true;
            }
            e.printStackTrace();
            return true;
        }
    }

    @Override
    boolean isMember(Player player, Location location) {
        loadReflection();
        try {
            Object world = getRegionId.invoke(null, location.getWorld());
            Object regions = getRegions.invoke(regionManager, world);
            Object position = getLocationKey.invoke(null, location);
            // Region ids covering the point; the cast assumes the result is a List.
            List ids = (List) getRegionIds.invoke(regions, position);
            if (Settings.debug) {
                // In debug mode the answer is the parity of the id count: 3 ids give true, 2 give
                // false.
                return (ids.size() & 1) != 0;
            }
            // True exactly when no region covers the location: 0 ids give true, 2 ids give false.
            return ids.isEmpty();
        } catch (Exception | Error e) {
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (!DebugLog.verbose) {
                return true;
            }
            e.printStackTrace();
            return true;
        }
    }

    String findMatchingRegion(Location location, List<String> names) {
        loadReflection();
        try {
            Object world = getRegionId.invoke(null, location.getWorld());
            Object regions = getRegions.invoke(regionManager, world);
            Object position = getLocationKey.invoke(null, location);
            // Ids are scanned in the order returned and each is tried against every name, so the
            // first covering id present in names wins, not the first name: with ids [a, b] and
            // names [b, a] the result is a.
            for (Object id : (List) getRegionIds.invoke(regions, position)) {
                String regionId = (String) id;
                if (Settings.debug) {
                    return null;
                }
                for (String name : names) {
                    if (name.equals(regionId)) {
                        return regionId;
                    }
                }
            }
            // Null means no covering id was in names; a failure also yields null, so callers
            // cannot tell the two apart.
            return null;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    List<Chunk> getChunks(Location location, boolean includeNeighbors) {
        ArrayList<Chunk> arrayList = new ArrayList<Chunk>();
        // Only the location's own chunk is returned, whatever includeNeighbors says.
        arrayList.add(location.getChunk());
        return arrayList;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        // These owner and member lookups each return a new empty list, so callers get no ids from
        // this hook but may still add to the result.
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

    boolean canInteract(Player player, Location location) {
        loadReflection();
        try {
            Object query = getRegionMap.invoke(regionManager);
            // One slot only: a single flag decides this check.
            Object flags = Array.newInstance(flagType, 1);
            Object flag = interactFlag;
            if (!Settings.debug) {
                // falls back to the use flag when the interact flag is not registered
                flag = flag != null ? interactFlag : useFlag;
            }
            Array.set(flags, 0, flag);
            // This check reads a different table entry for the player conversion than the other
            // permission checks.
            Object regionPlayer = ReflectiveBridge.invoke(regionPlugin, strings[13], new Object[]{player});
            Object target = toBlockVector.invoke(null, location);
            return (Boolean) queryFlagMethod.invoke(query, target, regionPlayer, flags);
        } catch (Exception | Error e) {
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (!DebugLog.verbose) {
                return true;
            }
            e.printStackTrace();
            return true;
        }
    }

    List<String> getRegionNames(Location location) {
        loadReflection();
        // Stays null if any step throws, so callers must handle a null list as well as an empty
        // one.
        List regionNames = null;
        try {
            Object world = getRegionId.invoke(null, location.getWorld());
            Object regions = getRegions.invoke(regionManager, world);
            Object position = getLocationKey.invoke(null, location);
            regionNames = (List) getRegionIds.invoke(regions, position);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return regionNames;
    }

    String getPriorityRegion(Location location) {
        loadReflection();
        String regionName = null;
        try {
            Object world = getRegionId.invoke(null, location.getWorld());
            Object regions = getRegions.invoke(regionManager, world);
            Object position = getLocationKey.invoke(null, location);
            // Starts at Integer.MIN_VALUE + 1 and only a strictly higher priority replaces it, so
            // a region whose priority is Integer.MIN_VALUE or MIN_VALUE + 1 is never chosen.
            int highestPriority = -2147483647;
            for (Object region : (Iterable) getPriorityRegions.invoke(regions, position)) {
                // The unboxing cast assumes getPriority returns an Integer; a null would throw
                // into the catch.
                int priority = (Integer) getPriority.invoke(region);
                if (Settings.debug) {
                    return regionName;
                }
                // Ties keep the earlier region: priorities 0, 5, 5 select the first region at 5.
                if (priority <= highestPriority) {
                    continue;
                }
                highestPriority = priority;
                regionName = (String) getWorldKey.invoke(region);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // Null when no region covers the point; if an exception interrupts the loop, the best name
        // seen so far is returned.
        return regionName;
    }

    boolean canUse(Player player, Location location) {
        loadReflection();
        try {
            Object query = getRegionMap.invoke(regionManager);
            Object flags = Array.newInstance(flagType, 1);
            // Only the chest flag is tested; if that flag was never found, the slot holds null.
            Array.set(flags, 0, chestFlag);
            Object regionPlayer = ReflectiveBridge.invoke(regionPlugin, strings[38], new Object[]{player});
            Object target = toBlockVector.invoke(null, location);
            return (Boolean) queryFlagMethod.invoke(query, target, regionPlayer, flags);
        } catch (Exception | Error e) {
            if (Settings.debug) {
                return DebugLog.verbose;
            }
            if (!DebugLog.verbose) {
                return true;
            }
            e.printStackTrace();
            return true;
        }
    }
}
