package com.welvinia.dontthrowit;

import org.bukkit.plugin.java.JavaPlugin;

import com.welvinia.dontthrowit.hooks.HookRegistry;

// The class that the server loads, as plugin.yml names it.
public class ProtectionHooksPlugin extends JavaPlugin {
    private final HookRegistry hooks = new HookRegistry();

    @Override
    public void onEnable() {
        hooks.registerAll(getLogger());
    }
}
