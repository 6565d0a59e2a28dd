package org.bukkit.command;

/** Stand-in for the Bukkit API's CommandSender: whoever types a command and reads the answers. */
public interface CommandSender {

    String getName();

    void sendMessage(String message);
}
