/*
 * Loads the plug-in into an empty server folder and checks the first start: config.yml and
 * messages.yml are written under plugins/BasicStats, the rank service is enabled and the explorer
 * push is off by default.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class MainTest {
    @TempDir
    File root;

    @Test
    void startWritesDefaultsAndStartsServices() throws Exception {
        StandInServer server = new StandInServer(root);
        Main plugin = (Main) server.loadPlugin();
        File folder = new File(root, "plugins/BasicStats");
        assertTrue(new File(folder, "config.yml").isFile());
        assertTrue(new File(folder, "messages.yml").isFile());
        assertTrue(plugin.getRankService().isEnabled());
        // A server id is generated even while the push is disabled.
        assertFalse(plugin.getConfig().getString("explorer-push.server-id").isBlank());
        assertFalse(plugin.getExplorerPushService().getStatus().enabled());
    }
}
