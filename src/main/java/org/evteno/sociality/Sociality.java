/*
 * Plugin entry point: on enable it writes the default config if none exists, creates the storage
 * manager and binds the message, friend, teleport and sociality commands to their handlers; on
 * disable it saves storage. It also supplies the colorize and getMsg helpers that the handlers use
 * to turn config text into chat text.
 */
package org.evteno.sociality;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public final class Sociality extends JavaPlugin {

    private static Sociality instance;
    private StorageManager storageManager;

    @Override
    public void onEnable() {
        instance = this;
        
        // Setup default config
        saveDefaultConfig();

        // Initialize storage manager
        storageManager = new StorageManager(this);

        // Register Message commands
        MsgCommand msgCommand = new MsgCommand(this);
        // getCommand returns null for a name not declared in the plugin descriptor, so every name
        // here must be declared there. One handler object serves several commands, so its
        // in-memory state, such as reply partners or teleport requests, is shared across those
        // commands.
        getCommand("message").setExecutor(msgCommand);
        getCommand("message").setTabCompleter(msgCommand);
        getCommand("reply").setExecutor(msgCommand);
        getCommand("reply").setTabCompleter(msgCommand);

        // Register Friend and TPA commands
        FriendCommand friendCommand = new FriendCommand(this);
        getCommand("friend").setExecutor(friendCommand);
        getCommand("friend").setTabCompleter(friendCommand);
        getCommand("tpa").setExecutor(friendCommand);
        getCommand("tpa").setTabCompleter(friendCommand);
        getCommand("tpaccept").setExecutor(friendCommand);
        getCommand("tpaccept").setTabCompleter(friendCommand);
        getCommand("tpdeny").setExecutor(friendCommand);
        getCommand("tpdeny").setTabCompleter(friendCommand);

        // Register core sociality controller
        SocialityCommand socialityCommand = new SocialityCommand(this);
        getCommand("sociality").setExecutor(socialityCommand);
        getCommand("sociality").setTabCompleter(socialityCommand);

        getLogger().info("Evteno Plugin | Sociality has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Null when enabling failed before storage was created, in which case saving is skipped.
        if (storageManager != null) {
            storageManager.save();
        }
        getLogger().info("Evteno Plugin | Sociality has been disabled.");
        instance = null;
    }

    public static Sociality getInstance() {
        return instance;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    /**
     * Helper method to colorize strings
     */
    public String colorize(String msg) {
        if (msg == null) return "";
        // Translates & color codes into chat color codes; a null input becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Get a colorized message from config with fallback
     */
    public String getMsg(String key) {
        // Keys are looked up under messages., and a missing key yields an empty string rather than
        // null.
        return colorize(getConfig().getString("messages." + key, ""));
    }
}
