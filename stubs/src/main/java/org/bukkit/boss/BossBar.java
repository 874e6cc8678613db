// Stand-in for Paper's org.bukkit.boss.BossBar: only what ClanesPlugin calls.
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    void setTitle(String title);
    double getProgress();
    void setProgress(double progress);
    BarColor getColor();
    void setColor(BarColor color);
    BarStyle getStyle();
    boolean isVisible();
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removePlayer(Player player);
    List<Player> getPlayers();
    void removeAll();
}
