/*
 * Holds one war arena's name, four teleport points and an in-use flag; every field except the name
 * can be changed. The points start null and are filled through setters, and isFullyConfigured
 * reports whether all four are set.
 */
package com.torvitec.clanesplugin.models;

import org.bukkit.Location;

/**
 * Arena de guerra: dos spawns (uno por clan), lobby de espera y salida.
 */
public class Arena {

    private final String name;
    private Location spawn1;
    private Location spawn2;
    private Location lobby;
    private Location exit;
    /**
     * Starts false and changes only through setInUse.
     */
    private boolean inUse = false;

    public Arena(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Location getSpawn1() { return spawn1; }
    public Location getSpawn2() { return spawn2; }
    public Location getLobby() { return lobby; }
    public Location getExit() { return exit; }
    public boolean isInUse() { return inUse; }

    public void setSpawn1(Location spawn1) { this.spawn1 = spawn1; }
    public void setSpawn2(Location spawn2) { this.spawn2 = spawn2; }
    public void setLobby(Location lobby) { this.lobby = lobby; }
    public void setExit(Location exit) { this.exit = exit; }
    public void setInUse(boolean inUse) { this.inUse = inUse; }

    /** Lista para guerras cuando tiene los cuatro puntos configurados. */
    public boolean isFullyConfigured() {
        return spawn1 != null && spawn2 != null && lobby != null && exit != null;
    }
}
