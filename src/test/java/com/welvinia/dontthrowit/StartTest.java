package com.welvinia.dontthrowit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class StartTest {
    private static final String[] HOOKS = {"BuildPermissionHook", "ChunkClaimHook", "PlotHook", "ProtectionHookBasic",
            "ProtectionHookReflective", "ReflectiveClaimHook", "ReflectiveClaimHook2", "ReflectiveRegionHook",
            "ReflectiveRegionMembers", "ReflectiveWorldHook", "RegionHook", "WorldGuardHook", "WorldGuardReflectionHook"};

    private static List<String> enable(final JavaPlugin plugin) {
        final List<String> lines = new ArrayList<>();
        final Handler handler = new Handler() {
            public void publish(final LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        plugin.getLogger().addHandler(handler);
        plugin.onEnable();
        plugin.getLogger().removeHandler(handler);
        return lines;
    }

    // The hooks' string tables are empty, so each hook class fails to initialise: the start reports it and goes on,
    // the first time and again on a second enable, when the class is already marked as failed.
    @Test
    void startReportsEveryHookThatCannotLoad() throws Exception {
        final JavaPlugin plugin = StartExample.load();
        assertEquals(ProtectionHooksPlugin.class, plugin.getClass());
        for (int run = 0; run < 2; ++run) {
            final List<String> lines = enable(plugin);
            assertEquals(HOOKS.length, lines.size());
            for (int i = 0; i < HOOKS.length; ++i) {
                assertTrue(lines.get(i).startsWith(HOOKS[i] + " not loaded: "), lines.get(i));
            }
        }
    }
}
