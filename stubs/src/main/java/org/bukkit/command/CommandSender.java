// Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience with permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    void setOp(boolean op);
}
