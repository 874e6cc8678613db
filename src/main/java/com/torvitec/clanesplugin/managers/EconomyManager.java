/*
 * Wraps the Vault economy registered when this class is constructed, if there is one. Every method
 * handles a missing provider: has and withdraw return false, getBalance returns 0, and format
 * falls back to the plugin's own formatter. The provider is looked up only once, so an economy
 * registered later is not seen.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.utils.MessageUtils;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Dinero de los jugadores: la economía del servidor a través de Vault.
 * Sin proveedor de Vault nadie tiene dinero.
 */
public class EconomyManager {

    private Economy economy;

    public EconomyManager(ClanesPlugin plugin) {
        RegisteredServiceProvider<Economy> provider =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider != null) {
            economy = provider.getProvider();
            plugin.getLogger().info("Economía conectada: " + economy.getName());
        } else {
            plugin.getLogger().warning("Vault/economía no encontrada. Los depósitos y anuncios de pago no funcionarán.");
        }
    }

    public boolean has(Player player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        // False when there is no provider or when Vault's response reports that the transaction
        // did not succeed.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public double getBalance(Player player) {
        return economy != null ? economy.getBalance(player) : 0;
    }

    public String format(double amount) {
        return economy != null ? economy.format(amount) : MessageUtils.formatBalance(amount);
    }
}
