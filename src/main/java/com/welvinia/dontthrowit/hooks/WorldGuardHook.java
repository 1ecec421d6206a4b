/*
 * Answers protection questions about a player and a location by calling into the WorldGuard plugin
 * entirely through reflection, with no compile-time reference to its types. registerIfEnabled
 * stores the plugin in a static field, and the region and permission methods each call
 * initReflection, which resolves classes, methods and flag objects once into static fields shared
 * by every instance. The permission checks build a flag array and pass it to a reflected test
 * method, while the region lookups turn a location into a vector and ask a region manager for the
 * regions there. Each of these catches any Exception or Error and returns a fixed fallback of true
 * or null instead of throwing.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * All state is static: plugin comes from registerIfEnabled, initialized guards initReflection, and
 * the remaining fields hold reflected handles and flag objects that stay null until initReflection
 * resolves them, and stay null for good if it fails before reaching them.
 */
class WorldGuardHook extends ProtectionHook {
    private static Plugin plugin;
    private static boolean initialized;
    private static Class worldGuardClass;
    private static Method getRegionManager;
    private static Method getWorldGuard;
    private static Method getLocalPlayer;
    private static Class regionContainerClass;
    private static Method getRegionContainer;
    private static Class regionClass;
    private static Class flagClass;
    private static Method testRegionFlags;
    private static Class regionQueryClass;
    private static Method getRegionIds;
    private static Class regionsHolderClass;
    private static Method getApplicableRegions;
    private static Class playerClass;
    private static Method getPlayerName;
    private static Class regionIdArrayClass;
    private static Class regionManagerClass;
    private static Method getRegionName;
    private static Method getRegionPriorities;
    private static Method getRegionPriority;
    private static Class regionUtilClass;
    private static Method getBlockVector;
    /**
     * Flag objects chosen by name in initReflection; any name not found in the flag list leaves
     * its field null.
     */
    private static Object denyFlag;
    private static Object allowFlag;
    private static Object buildFlag;
    private static Object interactFlag;
    private static Object defaultFlag;
    private static Object placeFlag;
    private static Method regionIdMethod;
    private static Class regionUtilTypeClass;

    // Resolves the WorldGuard classes and methods once; later calls return at once, even after a failure.
    static void initReflection() {
        if (WorldGuardHook.initialized) {
            return;
        }
        try {
            // The lookups run in this order and the first one that throws ends the try, so every
            // field assigned after it stays null while initialized still becomes true below.
            WorldGuardHook.regionUtilTypeClass = Class.forName(WorldGuardHook.strings[32]);
            WorldGuardHook.worldGuardClass = Class.forName(WorldGuardHook.strings[6]);
            WorldGuardHook.getRegionManager = WorldGuardHook.worldGuardClass.getMethod(WorldGuardHook.strings[3], World.class);
            WorldGuardHook.getWorldGuard = WorldGuardHook.worldGuardClass.getMethod(WorldGuardHook.strings[21]);
            WorldGuardHook.getLocalPlayer = WorldGuardHook.worldGuardClass.getMethod(WorldGuardHook.strings[27], Player.class);
            WorldGuardHook.regionContainerClass = Class.forName(WorldGuardHook.strings[24]);
            WorldGuardHook.getRegionContainer = WorldGuardHook.regionContainerClass.getMethod(WorldGuardHook.strings[10]);
            WorldGuardHook.regionClass = Class.forName(WorldGuardHook.strings[28]);
            WorldGuardHook.flagClass = Class.forName(WorldGuardHook.strings[13]);
            WorldGuardHook.regionQueryClass = Class.forName(WorldGuardHook.strings[17]);
            WorldGuardHook.testRegionFlags = WorldGuardHook.regionQueryClass.getMethod(WorldGuardHook.strings[8], Location.class, Player.class, WorldGuardHook.flagClass);
            WorldGuardHook.regionsHolderClass = Class.forName(WorldGuardHook.strings[11]);
            WorldGuardHook.getRegionIds = WorldGuardHook.regionsHolderClass.getMethod(WorldGuardHook.strings[4]);
            WorldGuardHook.playerClass = Class.forName(WorldGuardHook.strings[12]);
            WorldGuardHook.getPlayerName = WorldGuardHook.playerClass.getMethod(WorldGuardHook.strings[7]);
            WorldGuardHook.regionIdArrayClass = Class.forName(WorldGuardHook.strings[16]);
            WorldGuardHook.regionManagerClass = Class.forName(WorldGuardHook.strings[9]);
            // Both region-manager methods take the vector type resolved first, which is what
            // getBlockVector produces from a Location.
            WorldGuardHook.getApplicableRegions = WorldGuardHook.regionManagerClass.getMethod(WorldGuardHook.strings[22], WorldGuardHook.regionUtilTypeClass);
            WorldGuardHook.getRegionPriorities = WorldGuardHook.regionManagerClass.getMethod(WorldGuardHook.strings[34], WorldGuardHook.regionUtilTypeClass);
            final Class protectedRegionClass = Class.forName(WorldGuardHook.strings[15]);
            WorldGuardHook.getRegionPriority = protectedRegionClass.getMethod(WorldGuardHook.strings[23]);
            WorldGuardHook.getRegionName = protectedRegionClass.getMethod(WorldGuardHook.strings[25]);
            WorldGuardHook.regionUtilClass = Class.forName(WorldGuardHook.strings[29]);
            WorldGuardHook.getBlockVector = WorldGuardHook.regionUtilClass.getMethod(WorldGuardHook.strings[31], Location.class);
            WorldGuardHook.regionIdMethod = WorldGuardHook.regionClass.getMethod(WorldGuardHook.strings[18]);
            // Invoked with a null receiver, so the method must be static; the result is read
            // through java.lang.reflect.Array because its element type is only known at run time.
            final Object flags = WorldGuardHook.regionIdArrayClass.cast(WorldGuardHook.getRegionIds.invoke(null));
            // Pick out the needed flags by their names
            for (int i = 0; i < Array.getLength(flags); ++i) {
                final Object value = Array.get(flags, i);
                final String s = (String) WorldGuardHook.getPlayerName.invoke(value);
                int n = -1;
                // The hash case only narrows the candidates and equals confirms the match, so a
                // name that merely shares a hash leaves n at -1 and its flag is ignored.
                switch (s.hashCode()) {
                    case 94094958:
                        if (s.equals(WorldGuardHook.strings[2])) {
                            n = 0;
                        }
                        break;
                    case -219688001:
                        if (s.equals(WorldGuardHook.strings[30])) {
                            n = 1;
                        }
                        break;
                    case -206941241:
                        if (s.equals(WorldGuardHook.strings[26])) {
                            n = 2;
                        }
                        break;
                    case 570398262:
                        if (s.equals(WorldGuardHook.strings[0])) {
                            n = 3;
                        }
                        break;
                    case 116103:
                        if (s.equals(WorldGuardHook.strings[5])) {
                            n = 4;
                        }
                        break;
                    case -1885863784:
                        if (s.equals(WorldGuardHook.strings[20])) {
                            n = 5;
                        }
                        break;
                }
                // Each match simply assigns, so if two entries carry the same name the later one
                // overwrites the earlier.
                switch (n) {
                    case 0:
                        WorldGuardHook.denyFlag = value;
                        break;
                    case 1:
                        WorldGuardHook.allowFlag = value;
                        break;
                    case 2:
                        WorldGuardHook.buildFlag = value;
                        break;
                    case 3:
                        WorldGuardHook.interactFlag = value;
                        break;
                    case 4:
                        WorldGuardHook.defaultFlag = value;
                        break;
                    case 5:
                        WorldGuardHook.placeFlag = value;
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            // The stack trace goes to standard error and no exception leaves this method.
            ex.printStackTrace();
        }
        // Set outside the try, so a failed resolution is never retried and later calls meet the
        // null fields in their own catch blocks.
        WorldGuardHook.initialized = true;
    }

    @Override
    String getName() {
        return WorldGuardHook.strings[1];
    }

    @Override
    boolean registerIfEnabled(final List<ProtectionHook> list) {
        boolean registered = false;
        // plugin is only assigned here, so this must run before the query methods, which pass
        // plugin to their first reflected call.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(WorldGuardHook.strings[14])) {
            final PluginManager pluginManager = Bukkit.getServer().getPluginManager();
            WorldGuardHook.plugin = pluginManager.getPlugin(WorldGuardHook.strings[14]);
            try {
                // The hook is added to list and true is returned only when this class lookup
                // throws; when the class loads, nothing is added and false is returned. Throwable
                // is caught, so linkage errors count the same as a missing class.
                Class.forName(WorldGuardHook.strings[19]);
            }
            catch (Throwable t) {
                list.add(this);
                registered = true;
                // Printed to standard output, not through the plugin logger.
                System.out.println(WorldGuardHook.strings[33]);
            }
        }
        return registered;
    }

    /**
     * Tests the first two resolved flags at the location for the player; id and data do not affect
     * the result.
     */
    @Override
    boolean hasAccess(final Player player, final Location location, final int id, final byte data) {
        initReflection();
        try {
            final Object worldGuard = WorldGuardHook.getWorldGuard.invoke(WorldGuardHook.plugin);
            final Object container = WorldGuardHook.getRegionContainer.invoke(worldGuard);
            // The array's element type is regionClass; Array.set throws IllegalArgumentException
            // for a value not of that type, and that, like a null Boolean from the call, lands in
            // the catch.
            final Object flags = Array.newInstance(WorldGuardHook.regionClass, 2);
            Array.set(flags, 0, WorldGuardHook.denyFlag);
            Array.set(flags, 1, WorldGuardHook.allowFlag);
            return (Boolean) WorldGuardHook.testRegionFlags.invoke(container, location, player, flags);
        }
        catch (Exception | Error exception) {
            exception.printStackTrace();
            // Any failure, including handles left null by initReflection, answers true and so
            // grants access.
            return true;
        }
    }

    /**
     * Same test as hasAccess with buildFlag as a third element; id and data are unused.
     */
    @Override
    boolean canAccess(final Player player, final Location location, final int id, final byte data) {
        initReflection();
        try {
            final Object worldGuard = WorldGuardHook.getWorldGuard.invoke(WorldGuardHook.plugin);
            final Object container = WorldGuardHook.getRegionContainer.invoke(worldGuard);
            final Object flags = Array.newInstance(WorldGuardHook.regionClass, 3);
            Array.set(flags, 0, WorldGuardHook.denyFlag);
            Array.set(flags, 1, WorldGuardHook.allowFlag);
            Array.set(flags, 2, WorldGuardHook.buildFlag);
            return (Boolean) WorldGuardHook.testRegionFlags.invoke(container, location, player, flags);
        }
        catch (Exception | Error ex) {
            // The stack trace is printed only in verbose mode, yet true is returned either way.
            if (!DebugLog.verbose) {
                return true;
            }
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Returns true when no region applies at the location, since an empty list gives size 0, and
     * also on any failure; player is not used.
     */
    @Override
    boolean isMember(final Player player, final Location location) {
        initReflection();
        try {
            // getBlockVector is invoked with a null receiver, so it must be static.
            final Object vector = WorldGuardHook.getBlockVector.invoke(null, location);
            final Object manager = WorldGuardHook.getRegionManager.invoke(WorldGuardHook.plugin, location.getWorld());
            return ((List) WorldGuardHook.getApplicableRegions.invoke(manager, vector)).size() == 0;
        }
        catch (Exception | Error ex) {
            if (!DebugLog.verbose) {
                return true;
            }
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Returns the first applicable region, in the list's own order, that equals one of the given
     * names: for regions [a, b] and names [b, a] it returns a. Each entry is cast to String, so a
     * non-String element throws ClassCastException and yields null, as does finding no match.
     */
    String findMatchingRegion(final Location location, final List<String> list) {
        initReflection();
        try {
            final Object vector = WorldGuardHook.getBlockVector.invoke(null, location);
            final Object manager = WorldGuardHook.getRegionManager.invoke(WorldGuardHook.plugin, location.getWorld());
            final Iterator iterator = ((List) WorldGuardHook.getApplicableRegions.invoke(manager, vector)).iterator();
            while (iterator.hasNext()) {
                final String s = (String) iterator.next();
                for (final String name : list) {
                    if (name.equals(s)) {
                        return s;
                    }
                }
            }
            return null;
        }
        catch (Exception | Error ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new one-element list holding the location's own chunk; includeNeighbors does not
     * change the result.
     */
    @Override
    List<Chunk> getChunks(final Location location, final boolean includeNeighbors) {
        final List<Chunk> list = new ArrayList<>();
        list.add(location.getChunk());
        return list;
    }

    /**
     * This and the owner and member lookups below each return a new empty list on every call,
     * whatever the argument.
     */
    @Override
    List<UUID> getOwnerIds(final Location location) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getOwnerIdsByName(final String name) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIds(final Location location) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIdsByPlayer(final Player player) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getMemberIdsByName(final String name) {
        return new ArrayList<UUID>();
    }

    /**
     * Tests a single flag, so the result depends only on that flag at the location; if both
     * candidate flags are null the array holds null. Any failure returns true, with the trace
     * printed only in verbose mode.
     */
    boolean canInteract(final Player player, final Location location) {
        initReflection();
        try {
            final Object worldGuard = WorldGuardHook.getWorldGuard.invoke(WorldGuardHook.plugin);
            final Object container = WorldGuardHook.getRegionContainer.invoke(worldGuard);
            final Object flags = Array.newInstance(WorldGuardHook.regionClass, 1);
            // Fall back to the other flag when this WorldGuard version lacks the first one
            Array.set(flags, 0, WorldGuardHook.interactFlag != null ? WorldGuardHook.interactFlag : WorldGuardHook.defaultFlag);
            return (Boolean) WorldGuardHook.testRegionFlags.invoke(container, location, player, flags);
        }
        catch (Exception | Error ex) {
            if (!DebugLog.verbose) {
                return true;
            }
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Returns the applicable-region list exactly as the reflected call gives it; on failure, or if
     * that call returns null, the result is null, so callers must check for null rather than an
     * empty list.
     */
    List<String> getRegionNames(final Location location) {
        initReflection();
        List list = null;
        try {
            final Object vector = WorldGuardHook.getBlockVector.invoke(null, location);
            final Object manager = WorldGuardHook.getRegionManager.invoke(WorldGuardHook.plugin, location.getWorld());
            list = (List) WorldGuardHook.getApplicableRegions.invoke(manager, vector);
        }
        catch (Exception | Error exception) {
            exception.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the name of the highest-priority region at the location, or null when none applies
     * or a failure happens before any region is read.
     */
    String getPriorityRegion(final Location location) {
        initReflection();
        String name = null;
        try {
            final Object vector = WorldGuardHook.getBlockVector.invoke(null, location);
            final Object manager = WorldGuardHook.getRegionManager.invoke(WorldGuardHook.plugin, location.getWorld());
            // Starts one above Integer.MIN_VALUE, so a region whose priority is Integer.MIN_VALUE
            // or that value plus one can never be chosen.
            int highest = -2147483647;
            final Iterator iterator = ((Iterable) WorldGuardHook.getRegionPriorities.invoke(manager, vector)).iterator();
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                final int intValue = (Integer) WorldGuardHook.getRegionPriority.invoke(next);
                // Only a strictly greater priority replaces the current one, so ties keep the
                // earlier region: priorities 5, 10, 10 pick the second region, because its 10
                // beats 5 while the third's 10 does not beat 10.
                if (intValue <= highest) {
                    continue;
                }
                highest = intValue;
                name = (String) WorldGuardHook.getRegionName.invoke(next);
            }
        }
        catch (Exception | Error exception) {
            // A failure partway through the loop still returns the best name found before it.
            exception.printStackTrace();
        }
        return name;
    }

    /**
     * Tests placeFlag alone; on any failure the trace is always printed and true is returned.
     */
    boolean canUse(final Player player, final Location location) {
        initReflection();
        try {
            final Object worldGuard = WorldGuardHook.getWorldGuard.invoke(WorldGuardHook.plugin);
            final Object container = WorldGuardHook.getRegionContainer.invoke(worldGuard);
            final Object flags = Array.newInstance(WorldGuardHook.regionClass, 1);
            Array.set(flags, 0, WorldGuardHook.placeFlag);
            return (Boolean) WorldGuardHook.testRegionFlags.invoke(container, location, player, flags);
        }
        catch (Exception | Error exception) {
            exception.printStackTrace();
            return true;
        }
    }
    
    /**
     * Filled once by the static block below before any method can run, and read at fixed indices
     * by initReflection, getName, registerIfEnabled and the debug message.
     */
    private static final String[] strings;
    
    // Decodes the string table: each packed string is a run of length-prefixed, XOR-encoded entries.
    static {
        // Capacity 35 covers the highest index read anywhere in the class, 34.
        final String[] decoded = new String[35];
        int count = 0;
        String s = "";
        int length = "".length();
        // c holds the length of the next entry; the first entry's length is set here and each
        // later one is read from the character that follows the previous entry.
        char c = '\b';
        int beginIndex = -1;
        boolean lastPart = false;
        while (true) {
            // Pre-incremented to step over the length character, which is why beginIndex starts at
            // -1.
            ++beginIndex;
            final char[] charArray = s.substring(beginIndex, beginIndex + c).toCharArray();
            int i = 0;
            do {
                final int n3;
                // The XOR key cycles with period seven over the entry's characters, so character 8
                // uses the same key as character 1; applying XOR with the same key restores the
                // value.
                switch (i % 7) {
                    case 0: {
                        n3 = 71;
                        break;
                    }
                    case 1: {
                        n3 = 102;
                        break;
                    }
                    case 2: {
                        n3 = 98;
                        break;
                    }
                    case 3: {
                        n3 = 43;
                        break;
                    }
                    case 4: {
                        n3 = 39;
                        break;
                    }
                    case 5: {
                        n3 = 9;
                        break;
                    }
                    default: {
                        n3 = 43;
                        break;
                    }
                }
                charArray[i] = (char) (charArray[i] ^ n3);
                ++i;
            } while (i < charArray.length);
            // intern makes the decoded string share one instance with any equal interned string.
            decoded[count++] = new String(charArray).intern();
            beginIndex += c;
            if (beginIndex < length) {
                c = s.charAt(beginIndex);
                continue;
            }
            if (lastPart) {
                break;
            }
            // After the first packed string is exhausted, decoding restarts once on the second
            // with its own first length; exhausting the second ends the loop.
            lastPart = true;
            s = "";
            length = "".length();
            c = ' ';
            beginIndex = -1;
        }
        strings = decoded;
        // Leaves reflection unresolved, so the handles and flags stay null until the first call to
        // initReflection.
        WorldGuardHook.initialized = false;
    }
}
