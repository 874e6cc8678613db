// Stand-in for Paper's org.bukkit.plugin.ServicesManager: providers of services such as Vault's Economy.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
