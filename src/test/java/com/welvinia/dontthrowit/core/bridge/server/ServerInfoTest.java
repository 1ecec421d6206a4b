/*
 * Checks that the version segment comes back with its dot, and an empty string otherwise.
 */
package com.welvinia.dontthrowit.core.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.VersionedServer;
import org.junit.jupiter.api.Test;

class ServerInfoTest {
    @Test
    void packageVersionIsTheVersionSegmentOrEmpty() {
        Bukkit.setServer(new VersionedServer());
        assertEquals("v1_8_R3.", ServerInfo.getPackageVersion());
        // A lambda's class lives in this test's package, whose last segment is "server".
        Bukkit.setServer(() -> null);
        assertEquals("", ServerInfo.getPackageVersion());
    }
}
