// Stand-in for a Paper player (org.bukkit.entity.Player): driven by the console, keeps everything it receives.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;

public class StandInPlayer extends StandInEntity.Living implements Player {
    final StandInServer server;
    private final String name;
    private final List<String> messages = new ArrayList<>(), actionBars = new ArrayList<>();
    private final StandInInventory.PlayerInv inventory = new StandInInventory.PlayerInv();
    private final StandInInventory.View crafting = new StandInInventory.View(this, new StandInInventory(5, "Crafting"));
    private StandInInventory.View view;
    final Map<String, Boolean> permissions = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private boolean sneaking, op;
    boolean online;

    private final Spigot spigot = new Spigot() {
        @Override public void sendMessage(BaseComponent... components) { receive(bungeeText(components)); }
        @Override public void respawn() { StandInPlayer.this.respawn(); }
    };

    StandInPlayer(StandInServer server, String name) {
        super(EntityType.PLAYER, offlineId(name), server.world().getSpawnLocation());
        this.server = server;
        this.name = name;
    }

    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    // ── For tests ──

    /** Every line received, colour codes stripped. */
    public List<String> messages() { return messages; }
    public void clearMessages() { messages.clear(); }
    public List<String> actionBars() { return actionBars; }

    public List<BossBar> bossBars() {
        List<BossBar> on = new ArrayList<>();
        for (BossBar b : server.bossBars) if (b.getPlayers().contains(this)) on.add(b);
        return on;
    }

    // ── Receiving ──

    void receive(String text) {
        if (!online) return;
        for (String line : ChatColor.stripColor(text).split("\n", -1)) {
            messages.add(line);
            note(line);
        }
    }

    /** Prints a line about this player: what it receives, and (from the console) what it does. */
    void note(String text) { server.out.println("[" + name + "] " + text); }

    /** BungeeCord components as plain text, each click command in braces after its text. */
    static String bungeeText(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : components) bungee(c, sb, null);
        return sb.toString();
    }

    private static void bungee(BaseComponent c, StringBuilder sb, String parentClick) {
        String command = c.getClickEvent() == null ? null : c.getClickEvent().getValue();
        if (c instanceof TextComponent t) {
            sb.append(t.getText());
            if (t.getExtra() != null) for (BaseComponent e : t.getExtra()) bungee(e, sb, command);
        } else {
            sb.append(c.toPlainText());
        }
        if (command != null && !command.equals(parentClick)) sb.append('{').append(command).append('}');
    }

    @Override public void sendMessage(String message) { receive(message); }
    @Override public void sendMessage(Component message) { receive(plain(message)); }
    @Override public void sendActionBar(Component message) { sendActionBar(plain(message)); }

    @Override public void sendActionBar(String message) {
        if (!online) return;
        actionBars.add(ChatColor.stripColor(message));
        note("(action bar) " + ChatColor.stripColor(message));
    }

    // ── Player ──

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public PlayerInventory getInventory() { return inventory; }
    /** The open menu, or the player's own (a "Crafting" view with a 5-slot top) when none is open. */
    @Override public InventoryView getOpenInventory() { return view != null ? view : crafting; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public Spigot spigot() { return spigot; }
    @Override public void remove() {}

    /** Closes the open menu first, then opens this one and prints it. */
    @Override public InventoryView openInventory(Inventory inventory) {
        // Unlike Paper, no InventoryOpenEvent is fired, so a plug-in cannot cancel the opening;
        // the printed slot list is stub-only.
        closeInventory();
        view = new StandInInventory.View(this, (StandInInventory) inventory);
        note("menu «" + ChatColor.stripColor(view.getTitle()) + "» (" + inventory.getSize() + ")");
        for (int i = 0; i < inventory.getSize(); i++) {
            String label = label(inventory.getItem(i));
            if (label != null) server.out.println("  " + i + " " + inventory.getItem(i).getType() + " «" + label + "»");
        }
        return view;
    }

    @Override public void closeInventory() {
        StandInInventory.View closing = view;
        if (closing == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    /** The display name without colour codes, or null when blank. */
    static String label(ItemStack item) {
        String name = item == null || !item.hasItemMeta() ? "" : ChatColor.stripColor(item.getItemMeta().getDisplayName());
        return name.isBlank() ? null : name;
    }

    // ── What the console makes a player do ──

    /** A click on a raw slot of the open menu; unless cancelled, the item moves across as a shift-click does. */
    String click(int rawSlot, boolean right, boolean shift) {
        StandInInventory.View v = view;
        if (v == null) throw new IllegalStateException("no menu open");
        Inventory top = v.getTopInventory(), clicked = rawSlot < top.getSize() ? top : inventory;
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) throw new IllegalArgumentException("no raw slot " + rawSlot);
        int slot = clicked == top ? rawSlot : v.playerSlot(rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(v, rawSlot, slot, clicked, clicked.getItem(slot), right, shift);
        server.getPluginManager().callEvent(event);
        ItemStack moving = clicked.getItem(slot);
        if (event.isCancelled() || moving == null) return null;
        // Every uncancelled click, left or right, shift or not, moves the stack to the other
        // inventory as a shift-click would; in Paper a plain click instead picks the stack up onto
        // the cursor.
        ItemStack rest = (clicked == top ? inventory : top).addItem(moving.clone()).get(0);
        clicked.setItem(slot, rest);
        int moved = moving.getAmount() - (rest == null ? 0 : rest.getAmount());
        return moved == 0 ? null : "moves " + moved + " " + moving.getType()
                + (clicked == top ? " to their inventory" : " into «" + ChatColor.stripColor(v.getTitle()) + "»");
    }

    /** The held stack spread evenly over empty slots of the open menu (its top inventory); unless cancelled, it lands there. */
    String drag(int[] slots) {
        StandInInventory.View v = view;
        // The stack dragged is the one in the held hotbar slot, since this stub has no cursor
        // item; in Paper a drag spreads the cursor stack.
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        if (v == null || held == null) throw new IllegalStateException(v == null ? "no menu open" : "nothing in hand");
        Inventory top = v.getTopInventory();
        int each = held.getAmount() / slots.length;
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int slot : slots) {
            if (each == 0 || slot >= top.getSize() || top.getItem(slot) != null) throw new IllegalArgumentException("cannot drag onto " + slot);
            ItemStack part = held.clone();
            part.setAmount(each);
            newItems.put(slot, part);
        }
        InventoryDragEvent event = new InventoryDragEvent(v, newItems);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return "drag cancelled";
        newItems.forEach(top::setItem);
        int left = held.getAmount() - each * slots.length;
        if (left == 0) inventory.setItem(inventory.getHeldItemSlot(), null);
        else held.setAmount(left);
        return "drags " + each * slots.length + " " + held.getType() + " over " + slots.length + " slots";
    }

    /** PlayerDeathEvent, drops and death message; respawns one tick later unless spigot().respawn() came first. */
    @Override void die() {
        if (dead) return;
        dead = true;
        health = 0;
        closeInventory();
        boolean keep = getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY);
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item.clone());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0,
                killer != null ? name + " was slain by " + killer.getName() : name + " died");
        event.setKeepInventory(keep);
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack kept : event.getItemsToKeep()) inventory.addItem(kept);
            for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (event.getDeathMessage() != null) server.broadcastMessage(event.getDeathMessage());
        // The automatic respawn one tick later is stub-only; in Paper a dead player stays on the
        // death screen until it respawns, unless the doImmediateRespawn game rule is on.
        server.getScheduler().runTask(null, this::respawn);
    }

    void respawn() {
        if (!dead || !online) return;
        dead = false;
        health = 20;
        food = 20;
        killer = null;
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.world().getSpawnLocation());
        server.getPluginManager().callEvent(event);
        teleport(event.getRespawnLocation());
    }

    void quit() {
        closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        for (BossBar bar : server.bossBars) bar.removePlayer(this);
        online = false;
        server.getLogger().info(name + " left the game");
    }
}
