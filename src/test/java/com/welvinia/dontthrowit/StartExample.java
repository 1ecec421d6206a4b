package com.welvinia.dontthrowit;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

// Does the server's part and no more: sets the stand-in server, loads the main class that plugin.yml names and enables it.
public class StartExample {
    public static void main(final String[] args) throws Exception {
        load().onEnable();
    }

    static JavaPlugin load() throws Exception {
        // No other plug-in is installed on this server.
        final PluginManager plugins = new PluginManager() {
            public boolean isPluginEnabled(final String name) {
                return false;
            }

            public Plugin getPlugin(final String name) {
                return null;
            }
        };
        Bukkit.setServer(() -> plugins);
        try (BufferedReader yml = new BufferedReader(new InputStreamReader(StartExample.class.getResourceAsStream("/plugin.yml")))) {
            final String main = yml.lines().filter(line -> line.startsWith("main:")).findFirst().orElseThrow().substring(5).trim();
            return (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        }
    }
}
