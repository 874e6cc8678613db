package com.torvitec.clanesplugin.models;

/**
 * Rangos dentro de una facción.
 *
 * IMPORTANTE: isAtLeast(ClanRank) compara por ordinal ASCENDENTE:
 * - LEADER(0) es el rango más alto, MEMBER(3) el más bajo.
 * - this.ordinal() <= other.ordinal() significa "soy igual o más que other".
 * - LEADER.isAtLeast(MEMBER): 0 <= 3 → true (líder puede hacer cosas de miembro)
 * - MEMBER.isAtLeast(LEADER): 3 <= 0 → false (miembro no puede hacer cosas de líder)
 */
public enum ClanRank {

    LEADER("Líder", "c"), // rojo
    CO_LEADER("Co-Líder", "6"), // oro
    OFFICER("Oficial", "e"), // amarillo
    MEMBER("Miembro", "7"); // gris

    private final String displayName;
    private final String colorCode;

    ClanRank(String displayName, String colorCode) {
        this.displayName = displayName;
        this.colorCode = colorCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getFormattedName() {
        return "&" + colorCode + displayName;
    }

    /**
     * Devuelve true si este rango tiene igual o más autoridad que el indicado.
     * ordinal más bajo = más alto. Ej: LEADER.isAtLeast(MEMBER) → true
     */
    public boolean isAtLeast(ClanRank other) {
        return this.ordinal() <= other.ordinal();
    }
}
