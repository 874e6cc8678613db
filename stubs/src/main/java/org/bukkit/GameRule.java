// Stand-in for Paper's org.bukkit.GameRule: only the rules ClanesPlugin uses.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    /** Not in Paper (the world knows it there): the value a new world starts with. */
    public T defaultValue() { return defaultValue; }
}
