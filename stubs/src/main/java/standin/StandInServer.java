/*
 * Stand-in for the server that loads a Bukkit plug-in; no server is served by the registries
 * here. It does the server's part only: loads the plug-in named by the plugin.yml on the class
 * path into plugins/<name>/ under its root, keeps players with their statistics, fires the join,
 * quit and death events, ticks the scheduler 20 times a second in real time and disables the
 * plug-in on shutdown.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private static final long TICK_MILLIS = 50L;

    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Player> online = new ArrayList<>();
    private JavaPlugin plugin;
    private long nextTickAt = System.currentTimeMillis();

    public StandInServer(File root) {
        this.root = root;
        // One line per log record, as a server's console shows it.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml from the class path, makes plugins/<name>/ the data folder, creates the
     * main class and enables it.
     */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the class path");
            description = new PluginDescriptionFile(in);
        }
        pluginManager.addPermissionDefaults(description.getPermissionDefaults());
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    /**
     * The same name always gives the same player, so statistics set before a quit stay.
     */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, Player::new);
        player.setOnline(true);
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.setOnline(false);
    }

    public void kill(Player player, String deathMessage) {
        pluginManager.callEvent(new PlayerDeathEvent(player, deathMessage));
    }

    /**
     * Runs the given number of ticks, each one 50 ms after the last in real time.
     */
    public void tick(int ticks) throws InterruptedException {
        for (int count = 0; count < ticks; count++) {
            nextTickAt = Math.max(nextTickAt + TICK_MILLIS, System.currentTimeMillis());
            Thread.sleep(Math.max(0L, nextTickAt - System.currentTimeMillis()));
            scheduler.tick();
        }
    }

    public void shutdown() {
        if (plugin != null) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll();
            plugin = null;
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }
}
