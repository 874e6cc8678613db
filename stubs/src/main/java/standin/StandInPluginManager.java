// Stand-in for Paper's plugin manager (org.bukkit.plugin.PluginManager): plug-ins and @EventHandler dispatch.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.plugin.*;

public class StandInPluginManager implements PluginManager {
    private record Handler(EventHandler info, Class<?> type, Object listener, Method method, Plugin plugin) {}

    private final StandInServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.add(plugin); }

    void forget(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** Every @EventHandler method with one Event parameter, kept in priority order (LOWEST first). */
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException for a disabled one; methods with a wrong signature are
        // skipped here without the warning Bukkit logs.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            int at = 0;
            while (at < handlers.size() && handlers.get(at).info.priority().compareTo(info.priority()) <= 0) at++;
            handlers.add(at, new Handler(info, m.getParameterTypes()[0], listener, m, plugin));
        }
    }

    /** To every handler whose parameter type fits, cancelled or not unless ignoreCancelled; failures are logged. */
    @Override public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }
}
