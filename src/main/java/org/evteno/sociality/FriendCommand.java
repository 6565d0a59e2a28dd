/*
 * Handles the /friend subcommands and the /tpa, /tpaccept and /tpdeny teleport-request commands,
 * plus tab completion for them. onCommand first loads the calling player through the storage
 * manager, then dispatches to private handlers on the command name and first argument.
 * Friendships, pending friend requests, name and UUID lookups and privacy settings all go through
 * the storage manager, while teleport requests live only in this object's two maps. Those maps are
 * keyed by the receiving player, so each player holds at most one pending teleport request and a
 * newer /tpa to them replaces the older one. Teleport expiry is checked only when a request is
 * accepted.
 */
package org.evteno.sociality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FriendCommand implements CommandExecutor, TabCompleter {

    private final Sociality plugin;
    // Tracks TPAs in-memory: receiver UUID -> sender UUID
    private final Map<UUID, UUID> pendingTpas = new HashMap<>();
    /**
     * Time in milliseconds when each receiver's pending request was stored; it is written and
     * removed together with pendingTpas, and a request counts only when both maps have an entry
     * for the receiver.
     */
    private final Map<UUID, Long> tpaTimestamps = new HashMap<>();

    public FriendCommand(Sociality plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMsg("player-only"));
            return true;
        }

        Player player = (Player) sender;
        // Runs for every player command before dispatch, including the help and TPA paths, so each
        // handler below works on a player the storage manager has been asked to load.
        plugin.getStorageManager().loadPlayer(player);

        // The registered command name, not the typed label, picks the branch, so aliases reach the
        // same code; label is only echoed back in usage and help text.
        String cmdName = command.getName().toLowerCase();

        // === /friend command ===
        if (cmdName.equals("friend")) {
            // A bare /friend or an unknown subcommand both show the help list.
            if (args.length < 1) {
                sendFriendHelp(player, label);
                return true;
            }

            String sub = args[0].toLowerCase();
            switch (sub) {
                case "add":
                    // Subcommands that take a player name print usage and stop when the name is
                    // missing; any arguments after the name are ignored.
                    if (args.length < 2) {
                        player.sendMessage(plugin.colorize("&cUsage: /" + label + " add <player>"));
                        return true;
                    }
                    handleAddFriend(player, args[1]);
                    break;
                case "remove":
                    if (args.length < 2) {
                        player.sendMessage(plugin.colorize("&cUsage: /" + label + " remove <player>"));
                        return true;
                    }
                    handleRemoveFriend(player, args[1]);
                    break;
                case "accept":
                    if (args.length < 2) {
                        player.sendMessage(plugin.colorize("&cUsage: /" + label + " accept <player>"));
                        return true;
                    }
                    handleAcceptFriend(player, args[1]);
                    break;
                case "deny":
                    if (args.length < 2) {
                        player.sendMessage(plugin.colorize("&cUsage: /" + label + " deny <player>"));
                        return true;
                    }
                    handleDenyFriend(player, args[1]);
                    break;
                case "requests":
                    handleListRequests(player);
                    break;
                case "list":
                    handleListFriends(player);
                    break;
                default:
                    sendFriendHelp(player, label);
                    break;
            }
            return true;
        }

        // === TPA Commands ===
        if (!plugin.getConfig().getBoolean("enable-tpa", true)) {
            player.sendMessage(plugin.getMsg("tpa-disabled"));
            return true;
        }

        if (cmdName.equals("tpa")) {
            if (args.length < 1) {
                player.sendMessage(plugin.colorize("&cUsage: /tpa <player>"));
                return true;
            }
            String targetName = args[0];
            // Bukkit.getPlayer resolves online players only, so /tpa needs the target online,
            // unlike the friend commands, which look names up in storage.
            Player target = Bukkit.getPlayer(targetName);
            if (target == null) {
                player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
                return true;
            }
            handleSendTpa(player, target);
            return true;
        }

        if (cmdName.equals("tpaccept")) {
            handleAcceptTpa(player);
            return true;
        }

        if (cmdName.equals("tpdeny")) {
            handleDenyTpa(player);
            return true;
        }

        // Any other command name routed here returns false, which makes Bukkit print that
        // command's usage.
        return false;
    }

    private void sendFriendHelp(Player player, String label) {
        player.sendMessage(plugin.colorize("&e&l=== Evteno Plugin | Sociality ==="));
        player.sendMessage(plugin.colorize("&e/" + label + " list &7- List your friends"));
        player.sendMessage(plugin.colorize("&e/" + label + " add <player> &7- Send a friend request"));
        player.sendMessage(plugin.colorize("&e/" + label + " remove <player> &7- Remove a friend"));
        player.sendMessage(plugin.colorize("&e/" + label + " accept <player> &7- Accept a request"));
        player.sendMessage(plugin.colorize("&e/" + label + " deny <player> &7- Deny a request"));
        player.sendMessage(plugin.colorize("&e/" + label + " requests &7- View pending requests"));
    }

    private void handleAddFriend(Player sender, String targetName) {
        // The self-check compares names ignoring case and runs before any storage lookup, so your
        // own name in other casing is still refused.
        if (sender.getName().equalsIgnoreCase(targetName)) {
            sender.sendMessage(plugin.getMsg("cannot-friend-self"));
            return;
        }

        StorageManager storage = plugin.getStorageManager();
        UUID targetUuid = storage.getUuidByName(targetName);

        if (targetUuid == null) {
            sender.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
            return;
        }

        // The checks run in a fixed order: existing friendship, then a request the caller already
        // sent, then one waiting from the target; only when all three fail is a new request
        // stored.
        UUID senderUuid = sender.getUniqueId();

        // Check if already friends
        if (storage.areFriends(senderUuid, targetUuid)) {
            sender.sendMessage(plugin.getMsg("already-friends").replace("{target}", targetName));
            return;
        }

        // Check if sender already sent a request
        if (storage.hasRequest(senderUuid, targetUuid)) {
            sender.sendMessage(plugin.getMsg("friend-request-already-sent").replace("{target}", targetName));
            return;
        }

        // Check if target has sent us a request (accept automatically!)
        if (storage.hasRequest(targetUuid, senderUuid)) {
            // Auto-accept the mutual request
            storage.addFriend(senderUuid, targetUuid);
            // The existing request runs from target to caller, so that is the one removed; adding
            // the friendship and removing it together turn two crossing requests into one
            // friendship with no stale request left over.
            storage.removeRequest(targetUuid, senderUuid);
            
            sender.sendMessage(plugin.getMsg("friend-added").replace("{target}", targetName));
            
            // check online
            Player targetPlayer = Bukkit.getPlayer(targetUuid);
            if (targetPlayer != null) {
                // Both players get the same friend-added message, each with the other player's
                // name in {target}.
                targetPlayer.sendMessage(plugin.getMsg("friend-added").replace("{target}", sender.getName()));
            }
            return;
        }

        // Send the friend request
        storage.sendRequest(senderUuid, targetUuid);
        sender.sendMessage(plugin.getMsg("friend-request-sent").replace("{target}", targetName));

        // Notify target if they are online
        Player targetPlayer = Bukkit.getPlayer(targetUuid);
        if (targetPlayer != null) {
            // Offline targets get no notice here; the request still shows up later through /friend
            // requests.
            targetPlayer.sendMessage(plugin.getMsg("friend-request-received").replace("{sender}", sender.getName()));
        }
    }

    private void handleRemoveFriend(Player sender, String targetName) {
        StorageManager storage = plugin.getStorageManager();
        UUID targetUuid = storage.getUuidByName(targetName);

        if (targetUuid == null) {
            sender.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
            return;
        }

        UUID senderUuid = sender.getUniqueId();

        // Removal is refused unless storage reports the two as friends, so naming a stranger only
        // prints not-friends.
        if (!storage.areFriends(senderUuid, targetUuid)) {
            sender.sendMessage(plugin.getMsg("not-friends").replace("{target}", targetName));
            return;
        }

        storage.removeFriend(senderUuid, targetUuid);
        sender.sendMessage(plugin.getMsg("friend-removed").replace("{target}", targetName));

        // notify target if online
        Player targetPlayer = Bukkit.getPlayer(targetUuid);
        if (targetPlayer != null) {
            targetPlayer.sendMessage(plugin.getMsg("friend-removed").replace("{target}", sender.getName()));
        }
    }

    private void handleAcceptFriend(Player player, String targetName) {
        StorageManager storage = plugin.getStorageManager();
        // Here the named player is the one who sent the request, so the lookup yields the sender
        // and the caller is the receiver.
        UUID senderUuid = storage.getUuidByName(targetName);

        if (senderUuid == null) {
            player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
            return;
        }

        UUID receiverUuid = player.getUniqueId();
        Set<UUID> pending = storage.getRequests(receiverUuid);
        
        // getRequests on the caller is used as the set of players who sent the caller a request; a
        // name that resolves but sent nothing gets an inline message rather than a configured one.
        if (!pending.contains(senderUuid)) {
            player.sendMessage(plugin.colorize("&cYou do not have a pending request from &e" + targetName + "&c."));
            return;
        }

        // The request is removed in the sender-to-receiver direction, the same direction
        // handleAddFriend stores it with sendRequest.
        storage.addFriend(receiverUuid, senderUuid);
        storage.removeRequest(senderUuid, receiverUuid);

        player.sendMessage(plugin.getMsg("friend-added").replace("{target}", targetName));

        // Notify the sender if online
        Player senderPlayer = Bukkit.getPlayer(senderUuid);
        if (senderPlayer != null) {
            senderPlayer.sendMessage(plugin.getMsg("friend-added").replace("{target}", player.getName()));
        }
    }

    private void handleDenyFriend(Player player, String targetName) {
        StorageManager storage = plugin.getStorageManager();
        UUID senderUuid = storage.getUuidByName(targetName);

        if (senderUuid == null) {
            player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
            return;
        }

        UUID receiverUuid = player.getUniqueId();
        Set<UUID> pending = storage.getRequests(receiverUuid);

        if (!pending.contains(senderUuid)) {
            player.sendMessage(plugin.colorize("&cYou do not have a pending request from &e" + targetName + "&c."));
            return;
        }

        // Denying only deletes the request; no friendship is created and the sender may send a new
        // request later.
        storage.removeRequest(senderUuid, receiverUuid);
        player.sendMessage(plugin.colorize("&aYou denied &e" + targetName + "&a's friend request."));

        Player senderPlayer = Bukkit.getPlayer(senderUuid);
        if (senderPlayer != null) {
            senderPlayer.sendMessage(plugin.colorize("&e" + player.getName() + " &cdenied your friend request."));
        }
    }

    private void handleListRequests(Player player) {
        StorageManager storage = plugin.getStorageManager();
        Set<UUID> pending = storage.getRequests(player.getUniqueId());

        if (pending.isEmpty()) {
            player.sendMessage(plugin.getMsg("no-requests"));
            return;
        }

        player.sendMessage(plugin.getMsg("pending-requests-header"));
        for (UUID uuid : pending) {
            // Names come from storage, so senders who are offline are listed too; each line shows
            // the exact accept command to type.
            String name = storage.getNameByUuid(uuid);
            player.sendMessage(plugin.colorize("&e - " + name + " &7Type: &a/friend accept " + name));
        }
    }

    private void handleListFriends(Player player) {
        StorageManager storage = plugin.getStorageManager();
        Set<UUID> friendsIds = storage.getFriends(player.getUniqueId());

        if (friendsIds.isEmpty()) {
            player.sendMessage(plugin.colorize("&7You have no friends added yet. Use &e/friend add <player> &7to add some!"));
            return;
        }

        // Build formatting
        int onlineCount = 0;
        List<String> friendsLines = new ArrayList<>();
        
        for (UUID uuid : friendsIds) {
            String name = storage.getNameByUuid(uuid);
            // Online means Bukkit can find the player by UUID at this moment.
            boolean isOnline = Bukkit.getPlayer(uuid) != null;
            String statusColor = isOnline ? "&a" : "&7";
            String statusStr = isOnline ? "Online" : "Offline";
            
            if (isOnline) onlineCount++;

            // The line format is read from config on each pass and falls back to the built-in
            // pattern when messages.friends-list-format is unset; its three placeholders are
            // replaced as plain text before colorizing.
            String format = plugin.getConfig().getString("messages.friends-list-format", " - {status_color}{name} &7({status})");
            String line = format.replace("{status_color}", statusColor)
                                .replace("{name}", name)
                                .replace("{status}", statusStr);
            friendsLines.add(plugin.colorize(line));
        }

        player.sendMessage(plugin.getMsg("friends-list-header")
                .replace("{online}", String.valueOf(onlineCount))
                .replace("{total}", String.valueOf(friendsIds.size())));

        for (String line : friendsLines) {
            player.sendMessage(line);
        }
    }

    // ==========================================
    // TPA SYSTEM
    // ==========================================
    private void handleSendTpa(Player sender, Player target) {
        // Compared by UUID, since the target was already resolved to an online player.
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(plugin.getMsg("cannot-tpa-self"));
            return;
        }

        // Check target's privacy settings
        StorageManager storage = plugin.getStorageManager();
        // The target's teleport privacy decides who may send: NOBODY blocks everyone, FRIENDS
        // blocks non-friends, and any other value lets the request through.
        StorageManager.Setting tpaPrivacy = storage.getTeleportSetting(target.getUniqueId());

        if (tpaPrivacy == StorageManager.Setting.NOBODY) {
            sender.sendMessage(plugin.getMsg("tpa-blocked-nobody"));
            return;
        }
        if (tpaPrivacy == StorageManager.Setting.FRIENDS && !storage.areFriends(sender.getUniqueId(), target.getUniqueId())) {
            sender.sendMessage(plugin.getMsg("tpa-blocked-friends"));
            return;
        }

        // Store the pending request
        pendingTpas.put(target.getUniqueId(), sender.getUniqueId());
        tpaTimestamps.put(target.getUniqueId(), System.currentTimeMillis());

        // The timeout is only shown to the target here; expiry itself is enforced in
        // handleAcceptTpa.
        int timeoutSec = plugin.getConfig().getInt("tpa-timeout", 120);

        sender.sendMessage(plugin.getMsg("tpa-sent").replace("{target}", target.getName()));
        target.sendMessage(plugin.getMsg("tpa-received")
                .replace("{sender}", sender.getName())
                .replace("{timeout}", String.valueOf(timeoutSec)));
    }

    private void handleAcceptTpa(Player player) {
        // Both maps are read with the caller as receiver; a missing entry in either is treated as
        // no request.
        UUID senderUuid = pendingTpas.get(player.getUniqueId());
        Long timestamp = tpaTimestamps.get(player.getUniqueId());

        if (senderUuid == null || timestamp == null) {
            player.sendMessage(plugin.getMsg("no-pending-tpa"));
            return;
        }

        // Check if expired
        long timeoutMs = plugin.getConfig().getInt("tpa-timeout", 120) * 1000L;
        if (System.currentTimeMillis() - timestamp > timeoutMs) {
            player.sendMessage(plugin.getMsg("no-pending-tpa")); // Expired, treat as no pending
            pendingTpas.remove(player.getUniqueId());
            tpaTimestamps.remove(player.getUniqueId());
            return;
        }

        Player senderPlayer = Bukkit.getPlayer(senderUuid);
        // The sender may have logged off since asking; the entry is dropped so a later /tpaccept
        // does not find it again.
        if (senderPlayer == null) {
            player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", "Requesting player"));
            pendingTpas.remove(player.getUniqueId());
            tpaTimestamps.remove(player.getUniqueId());
            return;
        }

        // Teleport!
        senderPlayer.teleport(player.getLocation());
        senderPlayer.sendMessage(plugin.getMsg("tpa-accepted-sender").replace("{target}", player.getName()));
        player.sendMessage(plugin.getMsg("tpa-accepted-receiver").replace("{sender}", senderPlayer.getName()));

        // Cleanup
        pendingTpas.remove(player.getUniqueId());
        tpaTimestamps.remove(player.getUniqueId());
    }

    private void handleDenyTpa(Player player) {
        UUID senderUuid = pendingTpas.get(player.getUniqueId());
        Long timestamp = tpaTimestamps.get(player.getUniqueId());

        // Deny does not check the timeout, so an expired request can still be denied and cleared
        // here.
        if (senderUuid == null || timestamp == null) {
            player.sendMessage(plugin.getMsg("no-pending-tpa"));
            return;
        }

        pendingTpas.remove(player.getUniqueId());
        tpaTimestamps.remove(player.getUniqueId());

        Player senderPlayer = Bukkit.getPlayer(senderUuid);
        if (senderPlayer != null) {
            senderPlayer.sendMessage(plugin.getMsg("tpa-denied-sender").replace("{target}", player.getName()));
        }
        // When the sender is offline, the receiver's message uses the fixed name Player.
        player.sendMessage(plugin.getMsg("tpa-denied-receiver").replace("{sender}", senderPlayer != null ? senderPlayer.getName() : "Player"));
    }

    // ==========================================
    // TAB COMPLETION
    // ==========================================
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no suggestions.
        if (!(sender instanceof Player)) return Collections.emptyList();
        Player player = (Player) sender;
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("friend")) {
            // The first argument completes the subcommand by prefix, ignoring case; for example
            // "re" yields remove and requests.
            if (args.length == 1) {
                List<String> options = Arrays.asList("list", "add", "remove", "accept", "deny", "requests");
                List<String> completions = new ArrayList<>();
                String partial = args[0].toLowerCase();
                for (String opt : options) {
                    if (opt.startsWith(partial)) completions.add(opt);
                }
                return completions;
            }
            if (args.length == 2) {
                String sub = args[0].toLowerCase();
                List<String> suggestions = new ArrayList<>();
                String partial = args[1].toLowerCase();

                StorageManager storage = plugin.getStorageManager();
                
                // For add, each online player other than the caller who is not already a friend is
                // offered; offline players are never suggested, although add itself accepts any
                // name storage knows.
                if (sub.equals("add")) {
                    // Suggest online players who are NOT friends
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (!online.getName().equalsIgnoreCase(player.getName()) && 
                            !storage.areFriends(player.getUniqueId(), online.getUniqueId())) {
                            suggestions.add(online.getName());
                        }
                    }
                } else if (sub.equals("remove")) {
                    // Suggest current friends
                    for (UUID uuid : storage.getFriends(player.getUniqueId())) {
                        suggestions.add(storage.getNameByUuid(uuid));
                    }
                } else if (sub.equals("accept") || sub.equals("deny")) {
                    // Suggest senders of pending requests
                    for (UUID uuid : storage.getRequests(player.getUniqueId())) {
                        suggestions.add(storage.getNameByUuid(uuid));
                    }
                }

                // Suggestions keep their own case but are matched in lowercase against the
                // lowercased partial, so "st" matches Steve.
                List<String> completions = new ArrayList<>();
                for (String s : suggestions) {
                    if (s.toLowerCase().startsWith(partial)) completions.add(s);
                }
                return completions;
            }
        }

        // /tpa completes online names other than the caller's; /tpaccept and /tpdeny take no
        // arguments and fall through to an empty list.
        if (cmdName.equals("tpa") && args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            String partial = args[0].toLowerCase();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getName().equalsIgnoreCase(player.getName())) {
                    suggestions.add(online.getName());
                }
            }
            List<String> completions = new ArrayList<>();
            for (String s : suggestions) {
                if (s.toLowerCase().startsWith(partial)) completions.add(s);
            }
            return completions;
        }

        return Collections.emptyList();
    }
}
