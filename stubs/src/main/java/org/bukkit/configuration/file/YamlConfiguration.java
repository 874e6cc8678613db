// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: SnakeYAML behind FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    @Override public void loadFromString(String contents) {
        root.clear();
        Object loaded = new Yaml().load(contents);
        // A top level that is not a map leaves this stub empty, whereas Bukkit throws
        // InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> m) root.putAll(stringKeys(m));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            warn("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try (reader) {
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            warn("Cannot load configuration from reader: " + e);
        }
        return config;
    }

    private static void warn(String message) {
        if (Bukkit.getServer() != null) Bukkit.getLogger().severe(message);
        else System.err.println(message);
    }
}
