/*
 * Stand-in for the Bukkit server API: a loaded plug-in, as the scheduler and event registration
 * take it.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    PluginDescriptionFile getDescription();

    Logger getLogger();
}
