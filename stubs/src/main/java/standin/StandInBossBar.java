// Stand-in for Paper's boss bar (org.bukkit.boss.BossBar).
package standin;

import java.util.*;
import org.bukkit.ChatColor;
import org.bukkit.boss.*;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarStyle style;
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public double getProgress() { return progress; }

    @Override public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public BarStyle getStyle() { return style; }
    @Override public boolean isVisible() { return visible; }
    /**
     * Only stored: a hidden bar still counts in StandInPlayer.bossBars(), while Paper stops
     * showing it to its players.
     */
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public void removePlayer(Player player) { players.remove(player); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    @Override public void removeAll() { players.clear(); }

    @Override public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        // The printed note has no Paper counterpart.
        if (player instanceof StandInPlayer p) p.note("sees boss bar «" + ChatColor.stripColor(title) + "»");
    }
}
