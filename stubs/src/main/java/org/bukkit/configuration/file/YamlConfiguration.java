/*
 * Stand-in for the Bukkit server API: loads a YAML file or stream through snakeyaml. A missing or
 * unreadable file gives an empty configuration, as on a server.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration(new LinkedHashMap<>());
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + exception);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Map<String, Object> loaded = new Yaml().load(reader);
        return new YamlConfiguration(loaded == null ? new LinkedHashMap<>() : loaded);
    }
}
