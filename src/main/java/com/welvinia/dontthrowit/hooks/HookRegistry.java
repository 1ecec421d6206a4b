package com.welvinia.dontthrowit.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

// Holds the hooks whose protection plug-in is enabled on the server.
public class HookRegistry {
    private static final Class[] HOOK_TYPES = {BuildPermissionHook.class, ChunkClaimHook.class, PlotHook.class,
            ProtectionHookBasic.class, ProtectionHookReflective.class, ReflectiveClaimHook.class, ReflectiveClaimHook2.class,
            ReflectiveRegionHook.class, ReflectiveRegionMembers.class, ReflectiveWorldHook.class, RegionHook.class,
            WorldGuardHook.class, WorldGuardReflectionHook.class};

    private final List<ProtectionHook> hooks = new ArrayList<>();

    // Creates every hook and lets it register itself; a hook class that fails to initialise is logged and skipped.
    public void registerAll(final Logger logger) {
        for (final Class type : HOOK_TYPES) {
            try {
                final ProtectionHook hook = (ProtectionHook) type.getDeclaredConstructor().newInstance();
                logger.info(hook.getName() + (hook.registerIfEnabled(hooks) ? " registered" : " not registered"));
            } catch (final ReflectiveOperationException | LinkageError e) {
                logger.warning(type.getSimpleName() + " not loaded: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
