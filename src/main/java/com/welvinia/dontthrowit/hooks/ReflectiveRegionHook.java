/*
 * Adapts a region-protection plugin, reached only through reflection, to the ProtectionHook
 * interface. The rest of the plugin can ask whether a player may act at a location, who owns or
 * belongs to the region there, and which chunks that region covers. Every query first calls
 * initReflection, which resolves classes and methods once, by names from the lookupStrings table,
 * into static fields shared by all instances. Each query then maps a Location to a region through
 * the cached manager and walks the region's members reflectively. Any failure becomes a fallback
 * result instead of an exception.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.dontthrowit.core.DebugLog;

class ReflectiveRegionHook extends ProtectionHook {
    /**
     * Set by initReflection after its first attempt, whether or not resolution succeeded.
     */
    private static boolean initialized = false;

    private static Class<?> worldClass;
    /**
     * locationToBlock is invoked statically with a Location; blockToChunk is invoked on each
     * element of a region's set to yield a Chunk.
     */
    private static Method locationToBlock;
    private static Method blockToChunk;

    private static Class<?> managerClass;
    /**
     * getManager is a static no-argument call; getRegionFor takes a worldClass object and
     * getRegionSet takes a region and returns a Set.
     */
    private static Method getManager;
    private static Method getRegionFor;
    private static Method getRegionSet;

    private static Class<?> regionClass;
    private static Class<?> roleEnum;

    private static Class<?> identityClass;
    private static Method getIdentity;

    private static Class<?> memberClass;
    /**
     * getMemberRole takes a roleClass argument and is invoked with the region, returning an enum
     * value compared against role constants.
     */
    private static Method getMemberRole;
    private static Method getMemberProfile;

    private static Method regionHasRole;

    private static Class<?> roleClass;

    private static Class<?> serverClass;
    /**
     * getServerInstance is static; getServerKey and getRegionByName are invoked on the instance it
     * returns.
     */
    private static Method getServerInstance;
    private static Method getServerKey;
    private static Method getRegionByName;

    private static Method getRegionMembers;

    private static Method getMemberPlayer;
    private static Method wrapPlayer;

    private static Method getMemberUuid;
    /**
     * Resolved on roleEnum with a (Class, String) signature and invoked statically to fetch a role
     * constant by its name.
     */
    private static Method enumValueOf;

    @Override
    String getName() {
        // Entry 25 also names the plugin whose version registerIfEnabled checks.
        return lookupStrings[25];
    }

    @Override
    boolean hasAccess(final Player player, final Location location, final int id, final byte data) {
        // Shares canAccess's fallback, so a failed lookup also reports access.
        return canAccess(player, location, id, data);
    }

    @Override
    boolean canAccess(final Player player, final Location location, final int id, final byte data) {
        initReflection();

        try {
            // Maps the location to a block-like object, then asks the manager singleton for the
            // region containing it.
            final Object worker = locationToBlock.invoke(null, location);
            final Object region = getRegionFor.invoke(getManager.invoke(null), worker);

            final Object identity = getIdentity.invoke(null);

            // The player is wrapped, its role in this region is read, and the region is asked
            // whether the static identity holds that role.
            final Object wrappedPlayer = wrapPlayer.invoke(null, player);
            final Object role = getMemberRole.invoke(wrappedPlayer, region);

            return (Boolean)regionHasRole.invoke(region, identity, role);
        } catch (final Exception ex) {
            if (DebugLog.verbose) {
                ex.printStackTrace();
            }
        }

        // Fails open: whenever a reflective step throws, access is granted.
        return true;
    }

    @Override
    boolean isMember(final Player player, final Location location) {
        initReflection();

        try {
            final Object worker = locationToBlock.invoke(null, location);
            final Object region = getRegionFor.invoke(getManager.invoke(null), worker);

            // The player counts as a member only when the server's key object equals the region
            // found at the location; the player argument is not consulted.
            final Object server = getServerKey.invoke(getServerInstance.invoke(null));
            return server.equals(region);
        } catch (final Exception | Error ex) {
            if (DebugLog.verbose) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Lookups run in a fixed order because later ones use earlier classes as parameter types:
     * worldClass before getRegionFor, regionClass before getRegionSet, and identityClass and
     * roleEnum before regionHasRole. The first missing name aborts the block, leaving that handle
     * and all later ones null.
     */
    static void initReflection() {
        if (initialized) {
            return;
        }

        try {
            regionClass = Class.forName(lookupStrings[27]);
            worldClass = Class.forName(lookupStrings[10]);
            locationToBlock = worldClass.getMethod(lookupStrings[12], Location.class);
            blockToChunk = worldClass.getMethod(lookupStrings[15]);
            managerClass = Class.forName(lookupStrings[23]);
            getManager = managerClass.getMethod(lookupStrings[9]);
            getRegionFor = managerClass.getMethod(lookupStrings[24], worldClass);
            getRegionSet = managerClass.getMethod(lookupStrings[3], regionClass);

            roleEnum = Class.forName(lookupStrings[22]);

            roleClass = Class.forName(lookupStrings[28]);

            identityClass = Class.forName(lookupStrings[26]);
            getIdentity = identityClass.getMethod(lookupStrings[0]);

            memberClass = Class.forName(lookupStrings[14]);
            getMemberRole = memberClass.getMethod(lookupStrings[11], roleClass);
            getMemberProfile = memberClass.getMethod(lookupStrings[17]);

            regionHasRole = regionClass.getMethod(lookupStrings[20], identityClass, roleEnum);

            serverClass = Class.forName(lookupStrings[1]);
            getServerInstance = serverClass.getMethod(lookupStrings[18]);
            getServerKey = serverClass.getMethod(lookupStrings[6]);
            getRegionByName = serverClass.getMethod(lookupStrings[2], String.class);

            getRegionMembers = regionClass.getMethod(lookupStrings[4]);

            getMemberPlayer = memberClass.getMethod(lookupStrings[13]);
            wrapPlayer = memberClass.getMethod(lookupStrings[18], Object.class);

            getMemberUuid = memberClass.getMethod(lookupStrings[16]);

            enumValueOf = roleEnum.getMethod(lookupStrings[8], Class.class, String.class);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Set even after a failure, so resolution is attempted only once; callers then hit null
        // handles and fall into their own catch blocks.
        initialized = true;
    }

    @Override
    List<Chunk> getChunks(final Location location, final boolean includeNeighbors) {
        initReflection();

        // Returned even on failure, holding whatever chunks were added before the exception.
        final List<Chunk> rv = new ArrayList<>();
        try {
            final Object worker = locationToBlock.invoke(null, location);
            final Object region = getRegionFor.invoke(getManager.invoke(null), worker);

            if (region != null) {
                // Each element of the region's set maps to one Chunk, so elements sharing a chunk
                // produce duplicate entries.
                final Set<?> set = (Set<?>) getRegionSet.invoke(getManager.invoke(null), region);

                for (final Object m : set) {
                    rv.add((Chunk) blockToChunk.invoke(m));
                }
            }
        } catch (final Exception | Error ex) {
            // Unlike the verbose-gated queries, this one always prints the trace.
            ex.printStackTrace();
        }
        return rv;
    }

    @SuppressWarnings("unchecked")
    @Override
    List<UUID> getOwnerIds(final Location location) {
        initReflection();

        final List<UUID> rv = new ArrayList<>();

        try {
            final Object worker = locationToBlock.invoke(null, location);
            final Object region = getRegionFor.invoke(getManager.invoke(null), worker);

            if (region != null) {
                final List<Object> members = (List<Object>) getRegionMembers.invoke(region);

                // The owner constant is fetched by the name in entry 7; members whose role in this
                // region equals it count as owners.
                final Enum<?> ownerRole = (Enum<?>) enumValueOf.invoke(null, roleEnum, lookupStrings[7]);

                for (int i = 0; i < members.size(); i++) {
                    final Object member = members.get(i);
                    final Enum<?> role = (Enum<?>) getMemberRole.invoke(member, region);

                    // A null role throws here, leaving the list with the ids collected so far.
                    if (role.equals(ownerRole)) {
                        rv.add((UUID) getMemberUuid.invoke(member));
                    }
                }
            }
        } catch (final Exception ex) {
            if (DebugLog.verbose) {
                ex.printStackTrace();
            }
        }

        return rv;
    }

    @SuppressWarnings("unchecked")
    @Override
    List<UUID> getOwnerIdsByName(final String name) {
        initReflection();

        final List<UUID> rv = new ArrayList<>();

        try {
            final Object server = getServerInstance.invoke(null);
            final Object region = getRegionByName.invoke(server, name);

            if (region != null) {
                final List<Object> members = (List<Object>) getRegionMembers.invoke(region);

                // Same owner walk as getOwnerIds, but the region comes from the server by name and
                // the role constant from entry 19.
                final Enum<?> ownerRole = (Enum<?>) enumValueOf.invoke(null, roleEnum, lookupStrings[19]);

                for (int i = 0; i < members.size(); i++) {
                    final Object member = members.get(i);
                    final Enum<?> role = (Enum<?>) getMemberRole.invoke(member, region);

                    if (role.equals(ownerRole)) {
                        rv.add((UUID) getMemberUuid.invoke(member));
                    }
                }
            }
        } catch (final Exception ex) {
            if (DebugLog.verbose) {
                ex.printStackTrace();
            }
        }

        return rv;
    }

    @SuppressWarnings("unchecked")
    @Override
    List<UUID> getMemberIds(final Location location) {
        initReflection();

        final List<UUID> rv = new ArrayList<>();

        try {
            final Object worker = locationToBlock.invoke(null, location);
            final Object region = getRegionFor.invoke(getManager.invoke(null), worker);

            if (region != null) {
                // Every member's UUID is added with no role filter, in member-list order.
                final List<Object> members = (List<Object>) getRegionMembers.invoke(region);

                for (final Object member : members) {
                    final UUID id = (UUID) getMemberUuid.invoke(member);

                    rv.add(id);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return rv;
    }

    @Override
    List<UUID> getMemberIdsByPlayer(final Player player) {
        initReflection();

        final List<UUID> rv = new ArrayList<>();
        try {
            final Object playerObj = wrapPlayer.invoke(null, player);

            // Members are read from the wrapped player's profile rather than from a region, and
            // each is converted to a Bukkit Player for its UUID.
            final Object profile = getMemberProfile.invoke(playerObj);

            @SuppressWarnings("unchecked")
            final List<Object> members = (List<Object>) getRegionMembers.invoke(profile);

            for (final Object member : members) {
                final Player m = (Player) getMemberPlayer.invoke(member);

                rv.add(m.getUniqueId());
            }
        } catch (final Exception ex) {
        }

        return rv;
    }

    @SuppressWarnings("unchecked")
    @Override
    List<UUID> getMemberIdsByName(final String name) {
        initReflection();

        final List<UUID> rv = new ArrayList<>();

        try {
            final Object server = getServerInstance.invoke(null);
            final Object region = getRegionByName.invoke(server, name);

            if (region != null) {
                // Same unfiltered walk as getMemberIds, with the region looked up by name.
                final List<Object> members = (List<Object>) getRegionMembers.invoke(region);

                for (final Object member : members) {
                    final UUID uuid = (UUID)getMemberUuid.invoke(member);

                    rv.add(uuid);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return rv;
    }

    @Override
    boolean registerIfEnabled(final List<ProtectionHook> current) {
        // Registration needs the plugin named by entry 5 to be enabled and the version of the
        // plugin named by entry 25 to start with entry 21; true is returned only when the hook is
        // added.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[5])) {
            final PluginDescriptionFile pdf = Bukkit.getServer().getPluginManager().getPlugin(lookupStrings[25]).getDescription();

            final String version = pdf.getVersion();

            if (version.startsWith(lookupStrings[21])) {
                current.add(this);
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the 29 names used for reflection and registration, filled once by the static
     * initializer below.
     */
    private static final String[] lookupStrings;
    static {
        // Two blocks are read in turn, the first starting with a 12-character part and the second
        // with a 40-character part; parts are stored in order and interned.
        final String[] s = new String[29];
        int i = 0;
        String data = "";
        int length = "".length();
        char partLength = '\f';
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            // The ++pos runs before pos + partLength is evaluated, so the first part starts at
            // index 0 and spans partLength characters, skipping the length character between
            // parts.
            final char[] chars = data.substring(++pos, pos + partLength).toCharArray();
            int j = 0;
            // each part is XOR-ed with a rotating seven-value key
            do {
                final int key;
                // The index modulo 7 picks the key; for example, j = 9 gives 9 % 7 = 2, so that
                // character uses 121.
                switch (j % 7) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 9;
                        break;
                    case 4:
                        key = 32;
                        break;
                    case 5:
                        key = 45;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
                j++;
            } while (j < chars.length);
            // One slot per part across both blocks, so together they may yield at most 29 parts.
            s[i++] = new String(chars).intern();
            // the character after each part holds the length of the next one
            if ((pos += partLength) < length) {
                partLength = data.charAt(pos);
                continue;
            }
            // Ending the second block finishes decoding; ending the first switches to the second.
            if (lastBlock) {
                break;
            }
            // Resets position and part length so the next pass reads the second block.
            data = "";
            length = "".length();
            partLength = '(';
            pos = -1;
            lastBlock = true;
        }
        lookupStrings = s;
    }
}
