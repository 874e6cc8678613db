// Stand-in for the server console (a CommandSender with every permission) and the line language that drives players.
package standin;

import java.util.*;
import java.util.regex.Pattern;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.map.MapCursor;

public class Console implements CommandSender {
    static final String USAGE = "usage: <player> /cmd | tab /cmd | say <text> | click <slot> [right|shift] | close | lore <slot>"
            + " | give <MATERIAL> [n] | hold <0-8> | inv | money <n> | op | deop | perm [-]<perm> | move|place|break <x y z>"
            + " | drag <slot> <slot>... | use <x y z> [sneak] [left] | hit|kill|shoot <player> | die | killmob | drop | explode <x y z> | quit | papi <text>"
            + " | map | status;  server: console /cmd | wait <seconds> | entities | block <x y z> | stop | # comment";
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Set<String> ACTIONS = Set.of("tab", "say", "click", "close", "lore", "give", "hold", "inv", "money",
            "op", "deop", "perm", "move", "place", "break", "use", "drag", "hit", "kill", "shoot", "die", "killmob", "drop", "explode", "quit",
            "papi", "map", "status");

    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) server.out.println("[CONSOLE] " + line);
    }

    @Override public void sendMessage(Component message) { sendMessage(StandInEntity.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    /**
     * Ignores the argument, whereas on a Bukkit server the console's setOp throws
     * UnsupportedOperationException.
     */
    @Override public void setOp(boolean op) {}

    private void print(String line) { server.out.println("  " + line); }

    /** Echoes the line (comments as they are), does it, then ticks once as a server would. */
    void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || server.isStopped()) return;
        if (line.startsWith("#")) {
            server.out.println(line);
            return;
        }
        server.out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "console" -> server.dispatchCommand(this, command(rest(line, 1)));
                case "wait" -> server.tick(Math.round(20 * Double.parseDouble(w[1])));
                case "entities" -> entities();
                case "block" -> print(w[1] + " " + w[2] + " " + w[3] + " " + block(w, 1).getBlockData().getAsString());
                case "stop" -> {
                    server.stop();
                    return;
                }
                default -> {
                    if (w.length > 1 && NAME.matcher(w[0]).matches() && (w[1].startsWith("/") || ACTIONS.contains(w[1]))) {
                        act(server.player(w[0]), w, w[1].equals("tab") ? raw.stripLeading() : line);
                    } else {
                        server.out.println(USAGE);
                    }
                }
            }
        } catch (RuntimeException e) {
            print("cannot: " + e.getMessage());
        }
        // Time moves only here and in wait, one tick after every line, unlike a real server, whose
        // ticks run on their own clock at 20 a second.
        server.tick(1);
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static String command(String text) { return text.startsWith("/") ? text.substring(1) : text; }

    private Block block(String[] w, int at) {
        return server.world().getBlockAt(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private <E extends org.bukkit.event.Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void act(StandInPlayer p, String[] w, String line) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItem(inv.getHeldItemSlot());
        switch (w[1]) {
            case "tab" -> print("tab: " + String.join(", ", server.tabComplete(p, command(rest(line, 2)))));
            case "say" -> {
                AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(p, rest(line, 2)));
                if (!event.isCancelled()) server.broadcastMessage("<" + p.getName() + "> " + event.getMessage());
            }
            case "click" -> {
                String kind = w.length > 3 ? w[3] : "";
                String moved = p.click(Integer.parseInt(w[2]), kind.equals("right"), kind.equals("shift"));
                if (moved != null) p.note(moved);
            }
            case "drag" -> p.note(p.drag(Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray()));
            case "close" -> p.closeInventory();
            case "lore" -> {
                ItemStack item = p.getOpenInventory().getTopInventory().getItem(Integer.parseInt(w[2]));
                ItemMeta meta = item == null ? null : item.getItemMeta();
                print(w[2] + " " + (item == null ? "empty" : item.getType() + " x" + item.getAmount()
                        + (meta.hasDisplayName() ? " «" + ChatColor.stripColor(meta.getDisplayName()) + "»" : "")));
                if (meta != null && meta.hasLore()) meta.getLore().forEach(l -> print("  " + ChatColor.stripColor(l)));
            }
            case "give" -> {
                Material m = Material.matchMaterial(w[2]);
                if (m == null || m.isAir()) throw new IllegalArgumentException("no material " + w[2]);
                int n = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                ItemStack left = inv.addItem(new ItemStack(m, n)).get(0);
                p.note("gets " + m + " x" + n + (left == null ? "" : " (" + left.getAmount() + " did not fit)"));
            }
            case "hold" -> inv.setHeldItemSlot(Integer.parseInt(w[2]));
            case "inv" -> {
                print("held slot " + inv.getHeldItemSlot());
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack item = inv.getItem(i);
                    String label = StandInPlayer.label(item);
                    if (item != null) print(i + " " + item.getType() + " x" + item.getAmount() + (label == null ? "" : " «" + label + "»"));
                }
            }
            case "money" -> server.economy().setBalance(p.getUniqueId(), Double.parseDouble(w[2]));
            case "op", "deop" -> p.setOp(w[1].equals("op"));
            case "perm" -> p.permissions.put(w[2].replaceFirst("^-", "").toLowerCase(), !w[2].startsWith("-"));
            case "move" -> {
                Location from = p.getLocation(), to = new Location(p.getWorld(), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = call(new PlayerMoveEvent(p, from, to));
                if (event.isCancelled()) p.note("move cancelled");
                else p.teleport(event.getTo());
            }
            case "place" -> place(p, block(w, 2), hand);
            case "break" -> breakBlock(p, block(w, 2));
            case "use" -> {
                Block b = block(w, 2);
                boolean wasSneaking = p.isSneaking();
                List<String> how = Arrays.asList(w).subList(5, w.length);
                p.setSneaking(how.contains("sneak"));
                PlayerInteractEvent event = call(new PlayerInteractEvent(p,
                        how.contains("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, b, EquipmentSlot.HAND));
                p.setSneaking(wasSneaking);
                if (!event.isCancelled()) p.note("uses " + b.getType());
            }
            case "hit", "kill", "shoot" -> {
                StandInPlayer target = server.player(w[2]);
                if (target.isDead()) throw new IllegalStateException(target.getName() + " is dead");
                Entity damager = w[1].equals("shoot") ? new StandInEntity.Arrow(p) : p;
                // A plain hit or shot always deals 4 here, whatever is held, where a real server
                // works the damage out from the weapon and its enchantments.
                EntityDamageByEntityEvent event = call(new EntityDamageByEntityEvent(damager, target, w[1].equals("kill") ? target.getHealth() : 4));
                if (event.isCancelled()) {
                    p.note("attack on " + target.getName() + " cancelled");
                } else {
                    p.note("hits " + target.getName() + " for " + event.getDamage());
                    target.damage(event.getDamage(), p);
                }
            }
            case "die" -> {
                p.killer = null;
                p.die();
            }
            case "killmob" -> {
                StandInEntity.Mob mob = (StandInEntity.Mob) p.getWorld().spawnEntity(p.getLocation(), EntityType.ZOMBIE);
                p.note("kills a " + mob.getType());
                mob.damage(mob.getHealth(), p);
            }
            case "drop" -> {
                if (hand == null) throw new IllegalStateException("nothing in hand");
                Item item = p.getWorld().dropItemNaturally(p.getLocation(), hand);
                if (call(new PlayerDropItemEvent(p, item)).isCancelled()) {
                    item.remove();
                    p.note("drop cancelled");
                } else {
                    inv.setItem(inv.getHeldItemSlot(), null);
                    p.note("drops " + hand.getType() + " x" + hand.getAmount());
                }
            }
            case "explode" -> explode(p, block(w, 2));
            case "quit" -> p.quit();
            case "papi" -> print("papi: " + PlaceholderAPI.setPlaceholders(p, rest(line, 2)));
            case "map" -> map(p, hand);
            case "status" -> status(p);
            default -> server.dispatchCommand(p, command(rest(line, 1)));
        }
    }

    /** The block takes the held item's material first, as on a server; a cancelled event puts the old block back. */
    private void place(StandInPlayer p, Block b, ItemStack hand) {
        if (hand == null) throw new IllegalStateException("nothing in hand");
        BlockData before = b.getBlockData();
        b.setType(hand.getType());
        if (call(new BlockPlaceEvent(b, hand, p)).isCancelled()) {
            b.setBlockData(before, false);
            p.note("place cancelled");
            return;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null);
        }
        p.note("places " + b.getType() + " at " + b.getX() + " " + b.getY() + " " + b.getZ());
    }

    private void breakBlock(StandInPlayer p, Block b) {
        Material type = b.getType();
        if (type.isAir()) throw new IllegalStateException("nothing to break there");
        BlockBreakEvent event = call(new BlockBreakEvent(b, p));
        if (event.isCancelled()) {
            p.note("break cancelled");
            return;
        }
        b.setType(Material.AIR);
        // Drops one item of the broken block's own material, where a real server uses the block's
        // loot, which can differ, as stone giving cobblestone.
        if (event.isDropItems() && p.getGameMode() == GameMode.SURVIVAL) {
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        p.note("breaks " + type + " at " + b.getX() + " " + b.getY() + " " + b.getZ());
    }

    /** EntityExplodeEvent (a TNT entity) with the non-AIR blocks within 2 blocks; those left in blockList() become AIR. */
    private void explode(StandInPlayer p, Block center) {
        List<Block> blocks = new ArrayList<>();
        // Takes a fixed 5x5x5 cube around the centre whatever the yield, where a real explosion's
        // reach depends on its power and each block's blast resistance.
        for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
            Block b = center.getWorld().getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
            if (!b.getType().isAir()) blocks.add(b);
        }
        int found = blocks.size();
        Location at = center.getLocation().add(0.5, 0.5, 0.5);
        Entity tnt = center.getWorld().spawnEntity(at, EntityType.TNT);
        EntityExplodeEvent event = call(new EntityExplodeEvent(tnt, at, blocks, 1f));
        tnt.remove();
        if (event.isCancelled()) {
            p.note("explosion cancelled");
            return;
        }
        event.blockList().forEach(b -> b.setType(Material.AIR));
        p.note("sets off an explosion: " + event.blockList().size() + " of " + found + " blocks destroyed");
    }

    /** Renders the held map for the player; prints the colour at the centre of each 8x8 cell as a letter, then the legend. */
    private void map(StandInPlayer p, ItemStack hand) {
        if (hand == null || !(hand.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) {
            throw new IllegalStateException("no map in hand");
        }
        StandInMap.Canvas canvas = ((StandInMap) meta.getMapView()).render(p);
        Map<Byte, Character> legend = new LinkedHashMap<>();
        for (int y = 0; y < 16; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 16; x++) row.append(legend.computeIfAbsent(canvas.getPixel(x * 8 + 4, y * 8 + 4), c -> (char) ('A' + legend.size())));
            print(row.toString());
        }
        StringBuilder keys = new StringBuilder("legend:");
        legend.forEach((color, letter) -> keys.append(' ').append(letter).append('=').append(color));
        keys.append("; cursors:");
        for (int i = 0; i < canvas.getCursors().size(); i++) {
            MapCursor c = canvas.getCursors().getCursor(i);
            keys.append(' ').append(c.getType()).append(" at ").append(c.getX()).append(',').append(c.getY()).append(" facing ").append(c.getDirection());
        }
        print(keys.toString());
    }

    private void status(StandInPlayer p) {
        Location l = p.getLocation();
        print(String.format(Locale.ROOT, "%s at %s %.2f %.2f %.2f, %s, health %.1f, food %d, held slot %d%s%s", p.getName(),
                l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), p.getGameMode(), p.getHealth(), p.getFoodLevel(),
                p.getInventory().getHeldItemSlot(), p.isDead() ? ", dead" : "", p.isOp() ? ", op" : ""));
        InventoryView view = p.getOpenInventory();
        print("menu: " + (view.getTopInventory().getSize() == 5 ? "none" : "«" + ChatColor.stripColor(view.getTitle()) + "»"));
        for (BossBar bar : p.bossBars()) {
            print(String.format(Locale.ROOT, "boss bar «%s» %.2f %s%s", ChatColor.stripColor(bar.getTitle()), bar.getProgress(),
                    bar.getColor(), bar.isVisible() ? "" : " (hidden)"));
        }
    }

    private void entities() {
        List<Entity> all = new ArrayList<>(server.world().entities);
        all.addAll(server.getOnlinePlayers());
        for (Entity e : all) {
            Location l = e.getLocation();
            String what = e instanceof Item i ? " " + i.getItemStack().getType() + " x" + i.getItemStack().getAmount() : "";
            String name = e instanceof Player pl ? pl.getName() : e.customName() != null ? StandInEntity.plain(e.customName()) : null;
            print(String.format(Locale.ROOT, "%s at %.2f %.2f %.2f%s%s", e.getType(), l.getX(), l.getY(), l.getZ(), what,
                    name == null ? "" : " «" + name + "»"));
        }
    }
}
