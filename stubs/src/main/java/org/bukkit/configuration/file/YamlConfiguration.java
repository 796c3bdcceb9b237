// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: reads and writes YAML files through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** The file's values; an empty configuration when it is missing or not valid YAML, as on a real server. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Object data = new Yaml().load(reader);
                if (data instanceof Map) {
                    config.root.putAll((Map<String, Object>) data);
                }
            } catch (IOException | YAMLException e) {
                Logger.getLogger("Minecraft").severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}
