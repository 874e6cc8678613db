// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command with executor and tab completer.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (Paper's is protected) so the stand-in server can make one per plugin.yml entry. */
    public PluginCommand(String name, Plugin owner, String description, String usage, List<String> aliases) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) return false;
        // With no executor this stub returns false, while Bukkit falls back to the owning plugin.
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit also tries the executor as a completer; this stub does not.
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result != null ? result : super.tabComplete(sender, alias, args);
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
