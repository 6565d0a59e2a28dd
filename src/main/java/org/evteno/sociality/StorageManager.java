/*
 * Holds each player's name, friends, pending friend requests and message and teleport privacy in
 * five UUID-keyed maps, filled once from data.yml by the constructor and written back whole only
 * when save() runs. A player may have entries in some maps and not others, so every reader falls
 * back to an empty set, ANYONE, or the online player's name. Friendship is kept symmetric by
 * writing both directions, while requests are keyed by receiver. Set getters hand out copies, so
 * stored state changes only through the add, remove, send and set methods.
 */
package org.evteno.sociality;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps each player's name, friends, pending friend requests and privacy settings, read from
 * data.yml in the plug-in's data folder and written back by save().
 */
public class StorageManager {

    /** Who may message a player, or send them teleport requests. */
    public enum Setting {
        ANYONE, FRIENDS, NOBODY;

        public static Setting parse(String name) {
            // Upper-casing first makes the match ignore case, so "nobody" gives NOBODY; any other
            // text makes valueOf throw IllegalArgumentException.
            return valueOf(name.toUpperCase());
        }

        /** The name shown in chat, such as "Friends". */
        public String getName() {
            // The first letter stays as declared and the rest is lowered: FRIENDS gives "F" +
            // "riends".
            return name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    /**
     * Used only for the data folder in the constructor and the logger in save().
     */
    private final Sociality plugin;
    private final File file;
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Each friendship is stored in both players' sets, and areFriends relies on that by checking
     * only one side.
     */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    // Receiver UUID -> the UUIDs of those whose friend requests to them are pending.
    private final Map<UUID, Set<UUID>> requests = new HashMap<>();
    /**
     * An absent entry reads as ANYONE through the getters, both here and in teleportSettings.
     */
    private final Map<UUID, Setting> messageSettings = new HashMap<>();
    private final Map<UUID, Setting> teleportSettings = new HashMap<>();

    /**
     * A missing data.yml loads as an empty configuration, leaving every map empty; each top-level
     * key must be UUID text.
     */
    public StorageManager(Sociality plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "data.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (String key : data.getKeys(false)) {
            UUID uuid = UUID.fromString(key);
            String name = data.getString(key + ".name");
            // The name is stored only when present, so getNameByUuid can fall back to the online
            // player or the UUID text.
            if (name != null) names.put(uuid, name);
            friends.put(uuid, toUuids(data.getStringList(key + ".friends")));
            requests.put(uuid, toUuids(data.getStringList(key + ".requests")));
            messageSettings.put(uuid, Setting.parse(data.getString(key + ".messages", "ANYONE")));
            teleportSettings.put(uuid, Setting.parse(data.getString(key + ".teleports", "ANYONE")));
        }
    }

    /**
     * LinkedHashSet keeps the saved order, so friend and request listings come back in the order
     * they were first added, and repeated entries collapse to one.
     */
    private static Set<UUID> toUuids(List<String> values) {
        Set<UUID> uuids = new LinkedHashSet<>();
        for (String value : values) uuids.add(UUID.fromString(value));
        return uuids;
    }

    private static List<String> toStrings(Set<UUID> uuids) {
        return uuids.stream().map(UUID::toString).toList();
    }

    public void save() {
        // The keys of all five maps are unioned because a player can appear in just one of them,
        // for example someone who has only received a request.
        Set<UUID> known = new LinkedHashSet<>(names.keySet());
        known.addAll(friends.keySet());
        known.addAll(requests.keySet());
        known.addAll(messageSettings.keySet());
        known.addAll(teleportSettings.keySet());

        // A fresh configuration means the file is rebuilt from memory alone, and nothing read at
        // load time is merged back.
        YamlConfiguration data = new YamlConfiguration();
        for (UUID uuid : known) {
            String key = uuid.toString();
            if (names.containsKey(uuid)) data.set(key + ".name", names.get(uuid));
            // Going through the getters writes absent entries as empty lists and ANYONE, so every
            // section is complete on the next load.
            data.set(key + ".friends", toStrings(getFriends(uuid)));
            data.set(key + ".requests", toStrings(getRequests(uuid)));
            data.set(key + ".messages", getMessageSetting(uuid).name());
            data.set(key + ".teleports", getTeleportSetting(uuid).name());
        }
        // A write failure is logged and swallowed, so save() returns normally and the in-memory
        // data stays as it was.
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file + ": " + e.getMessage());
        }
    }

    /** Records the player's current name under their UUID. */
    public void loadPlayer(Player player) {
        // Overwrites any earlier name, so later lookups use the current name.
        names.put(player.getUniqueId(), player.getName());
    }

    /** The UUID stored under this name, ignoring case, else an online player's; null if neither. */
    public UUID getUuidByName(String name) {
        // Stored names are scanned before online players, so an offline player who was once
        // recorded still resolves, whatever case is typed.
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        Player online = Bukkit.getPlayer(name);
        return online != null ? online.getUniqueId() : null;
    }

    /** The stored name, else the online player's, else the UUID as text. */
    public String getNameByUuid(UUID uuid) {
        String name = names.get(uuid);
        if (name != null) return name;
        Player online = Bukkit.getPlayer(uuid);
        return online != null ? online.getName() : uuid.toString();
    }

    public boolean areFriends(UUID first, UUID second) {
        return friends.getOrDefault(first, Set.of()).contains(second);
    }

    public void addFriend(UUID first, UUID second) {
        // Both directions are written; adding an existing pair changes nothing because the values
        // are sets.
        friends.computeIfAbsent(first, uuid -> new LinkedHashSet<>()).add(second);
        friends.computeIfAbsent(second, uuid -> new LinkedHashSet<>()).add(first);
    }

    public void removeFriend(UUID first, UUID second) {
        // The throwaway default set makes removal for an unknown player a no-op without creating a
        // map entry.
        friends.getOrDefault(first, new LinkedHashSet<>()).remove(second);
        friends.getOrDefault(second, new LinkedHashSet<>()).remove(first);
    }

    public Set<UUID> getFriends(UUID uuid) {
        // A copy, so the caller can iterate or change it without touching stored friendships.
        return new LinkedHashSet<>(friends.getOrDefault(uuid, Set.of()));
    }

    public void sendRequest(UUID from, UUID to) {
        // Keyed by receiver; sending the same request again keeps it once.
        requests.computeIfAbsent(to, uuid -> new LinkedHashSet<>()).add(from);
    }

    public boolean hasRequest(UUID from, UUID to) {
        return requests.getOrDefault(to, Set.of()).contains(from);
    }

    public void removeRequest(UUID from, UUID to) {
        // Same no-op default as removeFriend when the receiver has no entry.
        requests.getOrDefault(to, new LinkedHashSet<>()).remove(from);
    }

    /** The UUIDs of those whose friend requests to the receiver are pending. */
    public Set<UUID> getRequests(UUID receiver) {
        return new LinkedHashSet<>(requests.getOrDefault(receiver, Set.of()));
    }

    public Setting getMessageSetting(UUID uuid) {
        return messageSettings.getOrDefault(uuid, Setting.ANYONE);
    }

    public void setMessageSetting(UUID uuid, Setting setting) {
        messageSettings.put(uuid, setting);
    }

    public Setting getTeleportSetting(UUID uuid) {
        return teleportSettings.getOrDefault(uuid, Setting.ANYONE);
    }

    public void setTeleportSetting(UUID uuid, Setting setting) {
        teleportSettings.put(uuid, setting);
    }
}
