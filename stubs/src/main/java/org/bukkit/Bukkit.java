package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API's static server access: the players online on the console server. */
public final class Bukkit {

    private static Map<UUID, Player> onlinePlayers = Collections.emptyMap();

    private Bukkit() {
    }

    /** Called by the console server: the live map of online players by UUID. */
    public static void setOnlinePlayers(Map<UUID, Player> players) {
        onlinePlayers = players;
    }

    /** The online player with this name, ignoring case; null if none is online. */
    public static Player getPlayer(String name) {
        for (Player player : onlinePlayers.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public static Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(onlinePlayers.values());
    }
}
