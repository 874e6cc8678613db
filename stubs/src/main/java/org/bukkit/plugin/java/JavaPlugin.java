// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: data folder, config.yml, logger, commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.PluginInit;

public abstract class JavaPlugin implements Plugin {
    private final PluginInit init;
    private FileConfiguration config;

    /** The stand-in server hands the name, data folder and logger over through PluginInit. */
    protected JavaPlugin() { init = PluginInit.take(getClass()); }

    @Override public String getName() { return init.name; }
    @Override public File getDataFolder() { return init.dataFolder; }
    @Override public Logger getLogger() { return init.logger; }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean isEnabled() { return init.enabled; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public InputStream getResource(String filename) { return init.resource(filename); }

    /**
     * When another plug-in holds the plain name, this stub returns null, while Bukkit's getCommand
     * retries the "pluginname:name" form and finds its own command.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name.toLowerCase());
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
            InputStream defaults = getResource("config.yml");
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        }
        return config;
    }

    /** Copies the jar's config.yml into the data folder if there is none yet. */
    @Override public void saveDefaultConfig() {
        File out = new File(getDataFolder(), "config.yml");
        try (InputStream in = getResource("config.yml")) {
            // When config.yml is in neither the jar nor the data folder this stub just returns,
            // whereas Bukkit's saveDefaultConfig throws IllegalArgumentException from
            // saveResource.
            if (in == null || out.exists()) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save " + out + ": " + e);
        }
    }

    @Override public String toString() { return getName(); }
}
