package com.welvinia.dontthrowit.core.bridge.server;

import org.bukkit.Bukkit;

public class ServerInfo {
    // The version segment of the server's implementation package with its trailing dot ("v1_8_R3."), or "" where the package has none.
    public static String getPackageVersion() {
        String name = Bukkit.getServer().getClass().getPackage().getName();
        String segment = name.substring(name.lastIndexOf('.') + 1);
        return segment.matches("v\\d+_\\d+_R\\d+") ? segment + "." : "";
    }
}
