// Stand-in for a Paper server: the loaded plug-ins, their permissions, and event dispatch to @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
        HandlerList.unregister = listener -> handlers.removeIf(h -> h.listener() == listener);
    }

    void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // A method with a wrong signature is skipped silently here, where Paper logs a severe
            // error naming the plug-in and the method.
            if (eh == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority)); // stable: registration order within a priority
    }

    /** Calls each handler whose parameter type the event is an instance of, lowest priority first. */
    @Override
    public void callEvent(Event event) {
        // Nothing checks the calling thread here, unlike Paper, which throws IllegalStateException
        // when a synchronous event is called off the main thread.
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    @Override
    public Permission getPermission(String name) { return permissions.get(name); }
}
