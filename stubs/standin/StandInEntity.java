// Stand-in for a Paper server: the state behind an entity or player, served through a proxy of its API type.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class StandInEntity implements InvocationHandler {
    private static final double EYE_HEIGHT = 1.62;

    private final StandInServer server;
    private final StandInWorld world;
    private final EntityType type;
    private final int id;
    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final int spawnTick;
    private Entity proxy;
    private Location location;
    boolean inWorld;
    boolean dead;
    boolean online;
    boolean op;
    Entity vehicle;
    final List<Entity> passengers = new ArrayList<>();
    final TreeSet<Integer> hidden = new TreeSet<>();
    // plain values that the API sets and reads back: setX stores X, getX / isX / hasX reads it
    final Map<String, Object> values = new HashMap<>();
    private final Map<NamespacedKey, Object> data = new HashMap<>();

    private final PersistentDataContainer container = new PersistentDataContainer() {
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> dataType, C value) { data.put(key, value); }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> dataType) { return (C) data.get(key); }
    };

    private StandInEntity(StandInServer server, StandInWorld world, EntityType type, int id, Location location, String name) {
        this.server = server;
        this.world = world;
        this.type = type;
        this.id = id;
        this.location = location.clone();
        this.name = name;
        this.online = type == EntityType.PLAYER;
        this.spawnTick = server.getCurrentTick();
        values.put("Health", 20.0);
        values.put("AI", true);
        values.put("Tamed", false);
        values.put("Experience", 0);
    }

    static Entity create(StandInServer server, StandInWorld world, EntityType type, int id, Location location, String name) {
        StandInEntity h = new StandInEntity(server, world, type, id, location, name);
        h.proxy = (Entity) Proxy.newProxyInstance(StandInEntity.class.getClassLoader(), new Class<?>[] {type.getEntityClass()}, h);
        return h.proxy;
    }

    static StandInEntity of(Entity e) { return (StandInEntity) Proxy.getInvocationHandler(e); }

    @Override
    public Object invoke(Object self, Method m, Object[] a) {
        String n = m.getName();
        switch (n) {
            case "equals": return self == a[0];
            case "hashCode": return id;
            case "toString": return type + "#" + id;
            case "getUniqueId": return uuid;
            case "getEntityId": return id;
            case "getType": return type;
            case "getWorld": return world;
            case "getLocation": return location.clone();
            case "getEyeLocation": return location.clone().add(0, EYE_HEIGHT, 0);
            case "teleport": return teleport((Location) a[0]);
            case "getNearbyEntities": {
                List<Entity> near = new ArrayList<>(world.getNearbyEntities(location, (double) a[0], (double) a[1], (double) a[2]));
                near.remove(proxy);
                return near;
            }
            case "isDead": return dead;
            case "isValid": return !dead && inWorld;
            case "remove": remove(); return null;
            case "addPassenger": {
                Entity passenger = (Entity) a[0];
                StandInEntity p = of(passenger);
                p.vehicle = proxy;
                p.location = location.clone();
                passengers.add(passenger);
                return true;
            }
            case "getVehicle": return vehicle;
            case "getTicksLived": return server.getCurrentTick() - spawnTick;
            case "getPersistentDataContainer": return container;
            // Max health is fixed at 20.0 for every type in this stub, unlike Paper, where it
            // follows the entity's max-health attribute.
            case "getMaxHealth": return 20.0;
            case "hasLineOfSight": return true; // a flat, open world
            case "getName": return name;
            case "isOnline": return online;
            case "isOp": return op;
            case "hasPermission": return server.hasPermission(op, (String) a[0]);
            case "sendMessage": server.out.println("[to " + name + "] " + StandInServer.strip((String) a[0])); return null;
            case "hideEntity": hidden.add(((Entity) a[1]).getEntityId()); return null;
            case "showEntity": hidden.remove(((Entity) a[1]).getEntityId()); return null;
            default:
                if (n.startsWith("set")) {
                    values.put(n.substring(3), a[0]);
                    return null;
                }
                return values.get(n.replaceFirst("^(get|is|has)", ""));
        }
    }

    private boolean teleport(Location to) {
        if (proxy instanceof Player p) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(p, to.clone());
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
        }
        location = to.clone();
        // Passengers are moved along with their vehicle here, whereas in Paper a plain teleport of
        // an entity that carries passengers fails and returns false.
        for (Entity passenger : passengers) of(passenger).location = to.clone();
        return true;
    }

    void remove() {
        dead = true;
        world.entities.remove(id);
        if (vehicle != null) of(vehicle).passengers.remove(proxy);
        for (Entity passenger : passengers) of(passenger).vehicle = null;
        passengers.clear();
    }
}
