package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

class ReflectiveRegionMembers extends ProtectionHook {
    static {
        // Two packed tables of length-prefixed, XOR-encoded entries; each table's first entry length is given here.
        String[] lookupNames = new String[8];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstLengths = { '\f', '\u0005' };
        for (int table = 0; table < packed.length; table++) {
            String s = packed[table];
            int length = s.length();
            char chunkLength = firstLengths[table];
            int index = -1;
            while (true) {
                index++;
                lookupNames[count++] = decode(s.substring(index, index + chunkLength));
                index += chunkLength;
                if (index >= length) {
                    break;
                }
                chunkLength = s.charAt(index);
            }
        }
        names = lookupNames;
        initialized = false;
    }
    
    ReflectiveRegionMembers() {
    }

    private static boolean initialized;
    
    private static Method regionAtMethod;
    
    private static Method membersMethod;
    
    private static Method ownersMethod;
    
    private static Method auxiliaryMethod;
    
    private static final String[] names;
    
    private static String decode(final String string) {
        final char[] cs = string.toCharArray();
        // the first character is always processed
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 120;
                    break;
                case 4:
                    key = 9;
                    break;
                case 5:
                    key = 63;
                    break;
                default:
                    key = 85;
                    break;
            }
            cs[index] = (char) (cs[index] ^ key);
        } while (++index < cs.length);
        return new String(cs).intern();
    }
    
    @Override
    boolean registerIfEnabled(final List<ProtectionHook> hooks) {
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(ReflectiveRegionMembers.names[0x6]);
        if (Settings.debug) {
            return enabled;
        }
        if (!enabled) {
            return false;
        }
        hooks.add(this);
        return true;
    }
    
    private static void initReflection() {
        if (initialized) {
            return;
        }
        try {
            regionAtMethod = Class.forName(ReflectiveRegionMembers.names[0x1]).getMethod(ReflectiveRegionMembers.names[0x0], Location.class);
            Class<?> regionClass;
            regionClass =  Class.forName(ReflectiveRegionMembers.names[0x2]);
            membersMethod = regionClass.getMethod(ReflectiveRegionMembers.names[0x5]);
            ownersMethod = regionClass.getMethod(ReflectiveRegionMembers.names[0x7]);
            auxiliaryMethod = regionClass.getMethod(ReflectiveRegionMembers.names[0x3]);
        } catch (Exception ex) {
            if (Settings.debug) {
                initialized = DebugLog.verbose;
                return;
            }
            if (DebugLog.verbose) {
                ex.printStackTrace();
            }
        }
        initialized = true;
    }
    
    @Override
    String getName() {
        return ReflectiveRegionMembers.names[0x4];
    }
    
    @Override
    boolean hasAccess(final Player player, final Location location, final int id, final byte data) {
        return canAccess(player, location, id, data);
    }
    
    @Override
    boolean canAccess(final Player player, final Location location, final int id, final byte data) {
        return isMember(player, location);
    }
    
    @Override
    boolean isMember(final Player player, final Location location) {
        initReflection();
        return this.getOwnerIds(location).contains(player.getUniqueId());
    }
    
    @Override
    List<UUID> getMemberIds(final Location location) {
        initReflection();
        List<UUID> list = new ArrayList<>();
        try {
            Object regions = regionAtMethod.invoke(null, location);
            if (!Settings.debug) {
                if (regions == null) {
                    return list;
                }
                regions = membersMethod.invoke(regions);
            }
            list = Arrays.asList((UUID[]) regions);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return list;
    }
    
    @Override
    List<Chunk> getChunks(final Location location, final boolean includeNeighbors) {
        final List<Chunk> list = new ArrayList<>();
        list.add(location.getChunk());
        return list;
    }
    
    @Override
    List<UUID> getMemberIdsByPlayer(final Player player) {
        return new ArrayList<>();
    }
    
    @Override
    List<UUID> getMemberIdsByName(final String name) {
        return new ArrayList<>();
    }
    
    @Override
    List<UUID> getOwnerIds(final Location location) {
        initReflection();
        List<UUID> list = new ArrayList<>();
        try {
            Object regions = regionAtMethod.invoke(null, location);
            if (!Settings.debug) {
                if (regions == null) {
                    return list;
                }
                regions = ownersMethod.invoke(regions);
            }
            list = Arrays.asList((UUID[]) regions);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return list;
    }
    
    @Override
    List<UUID> getOwnerIdsByName(final String name) {
        return new ArrayList<>();
    }
}
