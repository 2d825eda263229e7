/*
 * The plug-in's start. onEnable writes the default config, creates every service in the order
 * their constructors need, then starts the rank monitor and the explorer push; onDisable stops
 * both.
 */
package com.selsator.basicstats;

import com.selsator.basicstats.dashboard.DashboardService;
import com.selsator.basicstats.publicapi.PublicExplorerPushService;
import com.selsator.basicstats.publicapi.PublicWebApiService;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.MessageService;
import com.selsator.basicstats.services.NotificationPreferenceService;
import com.selsator.basicstats.services.RankService;
import com.selsator.basicstats.services.StatsService;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds each service once onEnable has built it; every getter returns null before then, or if
 * onEnable stopped partway.
 */
public final class Main extends JavaPlugin {
    private StatsService statsService;
    private MessageService messageService;
    private NotificationPreferenceService notificationPreferenceService;
    private DashboardService dashboardService;
    private RankService rankService;
    private PublicWebApiService publicWebApiService;
    private PublicExplorerPushService explorerPushService;

    @Override
    public void onEnable() {
        // Writes config.yml only when it is missing, so an admin's edits survive. It runs before
        // any service is built, so later reads of the config find the file.
        saveDefaultConfig();
        // Kept local because only the rank service receives it, so data.yml is loaded once and
        // written through that service alone.
        DataStore dataStore = new DataStore(this);
        statsService = new StatsService();
        messageService = new MessageService(this);
        notificationPreferenceService = new NotificationPreferenceService();
        dashboardService = new DashboardService(this);
        // RankService reads the services above while it loads its settings and registers events.
        rankService = new RankService(this, dataStore);
        // Built after the rankService field is set, because createSnapshotJson reads ranks through
        // getRankService.
        publicWebApiService = new PublicWebApiService(this);
        explorerPushService = new PublicExplorerPushService(this);
        // Both start only after every field is assigned, so anything they set off can reach each
        // service through the getters.
        rankService.start();
        explorerPushService.start();
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after onEnable failed before these fields were assigned.
        // The push stops before the rank service, the reverse of their start order.
        if (explorerPushService != null) explorerPushService.stop();
        if (rankService != null) rankService.stop();
    }

    public StatsService getStatsService() {
        return statsService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public NotificationPreferenceService getNotificationPreferenceService() {
        return notificationPreferenceService;
    }

    public DashboardService getDashboardService() {
        return dashboardService;
    }

    public RankService getRankService() {
        return rankService;
    }

    public PublicWebApiService getPublicWebApiService() {
        return publicWebApiService;
    }

    public PublicExplorerPushService getExplorerPushService() {
        return explorerPushService;
    }

    /**
     * Returns the server's display name, which can differ from getName.
     */
    public String getPlayerDisplayName(Player player) {
        return player.getDisplayName();
    }

    /**
     * Does nothing before the rank service exists; otherwise it passes the id on to
     * RankService.invalidate.
     */
    public void invalidatePlayerCache(UUID uuid) {
        if (rankService != null) rankService.invalidate(uuid);
    }
}
