package org.bukkit;

/** Stand-in for the Bukkit API's Location: a point in the world, compared by value. */
public record Location(double x, double y, double z) {
}
