/*
 * Player-facing texts from messages.yml. The file is copied to the data folder on first start so
 * admins can edit it; {name} placeholders are replaced with the values the caller passes.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MessageService {
    private final YamlConfiguration messages;

    public MessageService(Main plugin) {
        plugin.saveResource("messages.yml", false);
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String raw(String key, String fallback) {
        return messages.getString(key, fallback);
    }

    public void send(Player player, String key, Map<String, ?> placeholders) {
        String text = raw(key, key);
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        player.sendMessage(text);
    }
}
