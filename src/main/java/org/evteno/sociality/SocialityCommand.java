/*
 * Lets a player choose who may message them and who may send them teleport requests: ANYONE,
 * FRIENDS or NOBODY. onCommand checks the two arguments, stores the value through the plugin's
 * StorageManager under the player's UUID and sends back a filled-in confirmation message. Missing
 * or unrecognised arguments show a help screen that also reads back both current values. Tab
 * completion offers setting names for the first argument and values for the second.
 */
package org.evteno.sociality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SocialityCommand implements CommandExecutor, TabCompleter {

    private final Sociality plugin;

    public SocialityCommand(Sociality plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders only get the player-only message; returning true
        // stops Bukkit from printing the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMsg("player-only"));
            return true;
        }
        Player player = (Player) sender;
        // This call comes before both sendHelp and the setters, which read and write this player's
        // settings by UUID.
        plugin.getStorageManager().loadPlayer(player);

        if (args.length < 2) {
            sendHelp(player, label);
            return true;
        }

        // The setting is lowercased and the value uppercased, so "MSGS friends" matches "msgs" and
        // "FRIENDS".
        String setting = args[0].toLowerCase();
        String valueStr = args[1].toUpperCase();

        // The value is checked against the three names before parse, so parse is only ever given
        // one of them.
        if (!valueStr.equals("ANYONE") && !valueStr.equals("FRIENDS") && !valueStr.equals("NOBODY")) {
            player.sendMessage(plugin.getMsg("settings-invalid"));
            return true;
        }
        
        StorageManager.Setting value = StorageManager.Setting.parse(valueStr);
        StorageManager sm = plugin.getStorageManager();

        // The aliases are msgs, messages and msg here, and tpa and teleport below; a valid value
        // with an unknown setting shows help and saves nothing.
        if (setting.equals("msgs") || setting.equals("messages") || setting.equals("msg")) {
            sm.setMessageSetting(player.getUniqueId(), value);
            player.sendMessage(plugin.getMsg("settings-updated").replace("{setting}", "messages").replace("{value}", value.getName()));
        } else if (setting.equals("tpa") || setting.equals("teleport")) {
            sm.setTeleportSetting(player.getUniqueId(), value);
            player.sendMessage(plugin.getMsg("settings-updated").replace("{setting}", "teleport requests").replace("{value}", value.getName()));
        } else {
            sendHelp(player, label);
        }

        return true;
    }

    private void sendHelp(Player player, String label) {
        player.sendMessage(plugin.colorize("&e&l=== Evteno Plugin | Sociality Settings ==="));
        player.sendMessage(plugin.colorize("&e/" + label + " msgs <ANYONE|FRIENDS|NOBODY> &7- Change who can message you"));
        player.sendMessage(plugin.colorize("&e/" + label + " tpa <ANYONE|FRIENDS|NOBODY> &7- Change who can send you teleport requests"));
        
        StorageManager sm = plugin.getStorageManager();
        player.sendMessage(plugin.colorize("&7Current Settings:"));
        player.sendMessage(plugin.colorize(" - Messages: &e" + sm.getMessageSetting(player.getUniqueId()).getName()));
        player.sendMessage(plugin.colorize(" - Teleports: &e" + sm.getTeleportSetting(player.getUniqueId()).getName()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();

        if (args.length == 1) {
            List<String> options = Arrays.asList("msgs", "tpa");
            List<String> matches = new ArrayList<>();
            // Matching ignores case because the input is lowercased, and an empty argument matches
            // both options.
            String current = args[0].toLowerCase();
            for (String opt : options) {
                if (opt.startsWith(current)) matches.add(opt);
            }
            return matches;
        } else if (args.length == 2) {
            String first = args[0].toLowerCase();
            // The same aliases as onCommand are accepted here, although first-argument completion
            // only suggests msgs and tpa.
            if (first.equals("msgs") || first.equals("tpa") || first.equals("messages") || first.equals("teleport") || first.equals("msg")) {
                List<String> options = Arrays.asList("ANYONE", "FRIENDS", "NOBODY");
                List<String> matches = new ArrayList<>();
                // For example, "fr" becomes "FR", so only FRIENDS is suggested.
                String current = args[1].toUpperCase();
                for (String opt : options) {
                    if (opt.startsWith(current)) matches.add(opt);
                }
                return matches;
            }
        }
        // A third or later argument, or an unknown setting name, gets no suggestions.
        return Collections.emptyList();
    }
}
