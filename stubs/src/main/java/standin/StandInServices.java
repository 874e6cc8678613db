// Stand-in for Paper's services manager (org.bukkit.plugin.ServicesManager).
package standin;

import java.util.*;
import org.bukkit.plugin.*;

/**
 * Keeps providers per service class, highest priority first; unlike Bukkit, registering fires no
 * ServiceRegisterEvent.
 */
public class StandInServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    void unregisterAll(Plugin plugin) { providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin)); }
}
