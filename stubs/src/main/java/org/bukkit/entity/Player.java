package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Bukkit API's Player: a player online on the console server. What they are sent,
 * and where a teleport puts them, is printed with their name.
 */
public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final PrintStream out;
    private Location location;

    public Player(String name, UUID uniqueId, Location location, PrintStream out) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location location) {
        this.location = location;
        out.println(name + " now stands at " + location);
        return true;
    }

    /** Printed as the player's client shows it: colour codes are drawn, not written. */
    @Override
    public void sendMessage(String message) {
        out.println("-> " + name + ": " + message.replaceAll("\u00A7.", ""));
    }
}
