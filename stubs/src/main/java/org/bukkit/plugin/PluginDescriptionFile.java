/*
 * Stand-in for the Bukkit server API: a plug-in's plugin.yml, with its name, version, main class
 * and the default of each permission it declares.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Boolean> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        ConfigurationSection yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        name = yaml.getString("name");
        version = yaml.getString("version");
        main = yaml.getString("main");
        Object permissions = yaml.get("permissions");
        if (permissions instanceof Map<?, ?> declared) {
            // Only "default: true" grants a permission to every player here; the stand-in has no
            // operators.
            // Permission names hold dots, so each entry is read from the map itself, not by path.
            declared.forEach((key, value) -> permissionDefaults.put(key.toString(),
                value instanceof Map<?, ?> entry && "true".equals(String.valueOf(entry.get("default")))));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Boolean> getPermissionDefaults() {
        return permissionDefaults;
    }
}
