/*
 * Checks the public snapshot JSON built from two online players, and the rules for the public
 * address admins give.
 */
package com.selsator.basicstats.publicapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsator.basicstats.Main;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class PublicWebApiServiceTest {
    @TempDir
    File root;

    @Test
    void snapshotListsEveryOnlinePlayerWithRankAndStats() throws Exception {
        StandInServer server = new StandInServer(root);
        Main plugin = (Main) server.loadPlugin();
        server.join("Alice").setStatistic(Statistic.PLAY_ONE_MINUTE, 9 * 72_000);
        server.join("Bob").setStatistic(Statistic.MINE_BLOCK, Material.STONE, 40);

        JsonObject snapshot = JsonParser.parseString(
            plugin.getPublicWebApiService().createSnapshotJson("play.example.org", "test")).getAsJsonObject();
        assertEquals("test", snapshot.get("source").getAsString());
        assertEquals("play.example.org", snapshot.get("address").getAsString());
        assertEquals(2, snapshot.get("onlinePlayers").getAsInt());
        // Players appear in the order Bukkit.getOnlinePlayers returns them, which here is the join
        // order.
        JsonObject alice = snapshot.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Alice", alice.get("name").getAsString());
        // Nine hours of play alone score 135, which lies in stage 1, Stone.
        assertEquals("Stone", alice.get("rank").getAsString());
        assertEquals(135, alice.get("score").getAsInt());
        // 9 × 72000 ticks divided by 72000 gives 9.0 hours.
        assertEquals(9.0, alice.getAsJsonObject("stats").get("playtime-hours").getAsDouble());
        JsonObject bob = snapshot.getAsJsonArray("players").get(1).getAsJsonObject();
        // Stone is a block, so the 40 broken count toward blocks-broken.
        assertEquals(40.0, bob.getAsJsonObject("stats").get("blocks-broken").getAsDouble());
    }

    @Test
    void publicAddressIsAHostOrIpv4WithAnOptionalPort() {
        assertTrue(PublicWebApiService.isValidPublicAddress("play.example.org"));
        assertTrue(PublicWebApiService.isValidPublicAddress("play.example.org:25565"));
        assertTrue(PublicWebApiService.isValidPublicAddress("192.0.2.10"));
        // This host is only digits and dots, so it must be a valid IPv4 address, and 300 is above
        // 255.
        assertFalse(PublicWebApiService.isValidPublicAddress("192.0.2.300"));
        // 70000 fits the five-digit port pattern but is above 65535.
        assertFalse(PublicWebApiService.isValidPublicAddress("play.example.org:70000"));
        // A scheme fails the pattern, because a colon must be followed by port digits.
        assertFalse(PublicWebApiService.isValidPublicAddress("https://play.example.org"));
        assertFalse(PublicWebApiService.isValidPublicAddress("play example"));
        assertFalse(PublicWebApiService.isValidPublicAddress(null));
    }
}
