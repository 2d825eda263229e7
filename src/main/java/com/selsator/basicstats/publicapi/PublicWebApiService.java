/*
 * Builds the public JSON snapshot of the online players and their ranks, and checks the public
 * address admins give for the server.
 */
package com.selsator.basicstats.publicapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selsator.basicstats.Main;
import com.selsator.basicstats.services.RankService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PublicWebApiService {
    private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private static final Pattern ADDRESS = Pattern.compile("(" + LABEL + "(?:\\." + LABEL + ")*)(?::(\\d{1,5}))?");

    private final Main plugin;

    public PublicWebApiService(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * A host name or IPv4 literal with an optional port 1-65535; no scheme, path or spaces. A host
     * of only digits and dots must be a valid IPv4 address.
     */
    public static boolean isValidPublicAddress(String value) {
        if (value == null || value.length() > 253) return false;
        Matcher matcher = ADDRESS.matcher(value);
        if (!matcher.matches()) return false;
        String host = matcher.group(1);
        if (host.matches("[0-9.]+") && !host.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) return false;
        if (matcher.group(2) == null) return true;
        int port = Integer.parseInt(matcher.group(2));
        return port >= 1 && port <= 65535;
    }

    /**
     * Compact JSON: the source and address it was made for, when, and each online player's rank,
     * score and statistics.
     */
    public String createSnapshotJson(String publicAddress, String source) {
        JsonArray players = new JsonArray();
        RankService ranks = plugin.getRankService();
        for (Player player : Bukkit.getOnlinePlayers()) {
            RankService.RankInfo rank = ranks.getRank(player);
            JsonObject stats = new JsonObject();
            plugin.getStatsService().getStats(player).values().forEach(stats::addProperty);
            JsonObject entry = new JsonObject();
            entry.addProperty("name", player.getName());
            entry.addProperty("rank", rank.rankName());
            entry.addProperty("score", rank.score());
            entry.add("stats", stats);
            players.add(entry);
        }
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("source", source);
        snapshot.addProperty("address", publicAddress);
        snapshot.addProperty("generatedAt", System.currentTimeMillis());
        snapshot.addProperty("onlinePlayers", players.size());
        snapshot.add("players", players);
        return snapshot.toString();
    }
}
