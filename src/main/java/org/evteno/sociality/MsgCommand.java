/*
 * Implements private messaging through /message and /reply, and completes player names for
 * /message. Both commands join their arguments into one text and pass it to sendPrivateMessage,
 * which applies the target's message privacy setting, formats both sides from config and then
 * records each player as the other's reply partner. That record is in memory only and keyed by
 * player UUID, so /reply works only after a message has been delivered to or from the caller while
 * this object exists.
 */
package org.evteno.sociality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MsgCommand implements CommandExecutor, TabCompleter {

    private final Sociality plugin;
    // Tracks the last conversation partner of each player for /reply (player UUID -> partner UUID)
    private final Map<UUID, UUID> lastMessaged = new HashMap<>();

    public MsgCommand(Sociality plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMsg("player-only"));
            return true;
        }

        Player player = (Player) sender;

        // Runs for every player before either command, the same as in the friend commands.
        plugin.getStorageManager().loadPlayer(player);

        if (command.getName().equalsIgnoreCase("message")) {
            // At least a target name and one word of message are required.
            if (args.length < 2) {
                player.sendMessage(plugin.colorize("&cUsage: /" + label + " <player> <message>"));
                return true;
            }

            String targetName = args[0];
            Player target = Bukkit.getPlayer(targetName);

            if (target == null) {
                player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
                return true;
            }

            // combine message args
            StringBuilder msgBuilder = new StringBuilder();
            // Words after the name are joined with single spaces and the trailing space is
            // trimmed; the arguments Steve, hi, there give "hi there".
            for (int i = 1; i < args.length; i++) {
                msgBuilder.append(args[i]).append(" ");
            }
            String message = msgBuilder.toString().trim();

            sendPrivateMessage(player, target, message);
            return true;
        }

        if (command.getName().equalsIgnoreCase("reply")) {
            if (args.length < 1) {
                player.sendMessage(plugin.colorize("&cUsage: /" + label + " <message>"));
                return true;
            }

            UUID lastTargetUuid = lastMessaged.get(player.getUniqueId());
            if (lastTargetUuid == null) {
                player.sendMessage(plugin.colorize("&cYou have no one to reply to."));
                return true;
            }

            // The last partner must still be online; otherwise their stored name is shown in the
            // not-found message.
            Player target = Bukkit.getPlayer(lastTargetUuid);
            if (target == null) {
                String targetName = plugin.getStorageManager().getNameByUuid(lastTargetUuid);
                player.sendMessage(plugin.getMsg("player-not-found").replace("{target}", targetName));
                return true;
            }

            StringBuilder msgBuilder = new StringBuilder();
            // Every argument belongs to the reply, since the target comes from lastMessaged rather
            // than from the arguments.
            for (String arg : args) {
                msgBuilder.append(arg).append(" ");
            }
            String message = msgBuilder.toString().trim();

            sendPrivateMessage(player, target, message);
            return true;
        }

        return false;
    }

    private void sendPrivateMessage(Player sender, Player target, String message) {
        // Self-messages are refused here, so /message with one's own name is stopped even though
        // the name resolved.
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(plugin.getMsg("cannot-message-self"));
            return;
        }

        StorageManager storage = plugin.getStorageManager();
        StorageManager.Setting msgPrivacy = storage.getMessageSetting(target.getUniqueId());

        // Check target's privacy level for DMs
        if (msgPrivacy == StorageManager.Setting.NOBODY) {
            sender.sendMessage(plugin.getMsg("dm-blocked-nobody"));
            return;
        }

        // Same rule as teleport privacy: NOBODY blocks everyone, FRIENDS needs a stored
        // friendship, and any other value allows the message.
        if (msgPrivacy == StorageManager.Setting.FRIENDS) {
            if (!storage.areFriends(sender.getUniqueId(), target.getUniqueId())) {
                sender.sendMessage(plugin.getMsg("dm-blocked-friends"));
                return;
            }
        }

        // These formats are read from the config root, not under messages, with built-in
        // fallbacks; the message text is inserted before colorizing, so & color codes typed by the
        // sender are translated too.
        String formatSent = plugin.getConfig().getString("dm-sent", "&7[Me -> {receiver}] &f{message}");
        String formatReceived = plugin.getConfig().getString("dm-received", "&7[{sender} -> Me] &f{message}");

        String sentStr = formatSent.replace("{receiver}", target.getName()).replace("{message}", message);
        String receivedStr = formatReceived.replace("{sender}", sender.getName()).replace("{message}", message);

        sender.sendMessage(plugin.colorize(sentStr));
        target.sendMessage(plugin.colorize(receivedStr));

        // Track for replies
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());
        // Both directions are recorded only after delivery, so a blocked message leaves reply
        // partners unchanged; each player's partner is whoever they last messaged or were last
        // messaged by.
        lastMessaged.put(sender.getUniqueId(), target.getUniqueId());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();

        // Only /message completes names, leaving out the caller; /reply gets no suggestions.
        if (command.getName().equalsIgnoreCase("message") && args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getName().equalsIgnoreCase(sender.getName())) {
                    suggestions.add(online.getName());
                }
            }
            List<String> completions = new ArrayList<>();
            String partial = args[0].toLowerCase();
            for (String name : suggestions) {
                if (name.toLowerCase().startsWith(partial)) {
                    completions.add(name);
                }
            }
            return completions;
        }

        return Collections.emptyList();
    }
}
