package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server: not a game server, only what the plug-in needs to run. It loads a
 * plug-in the way a server does (plugin.yml, its main class, the data folder plugins/NAME/, onEnable)
 * and carries out typed lines:
 * "join NAME", "quit NAME", "NAME /command args", "tab NAME /command args", "console /command args", "stop".
 */
public final class ConsoleServer {

    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final CommandSender console;
    private int joins;

    /** Loads the plug-in whose plugin.yml the loader holds and enables it, with its data under workingDirectory/plugins. */
    public ConsoleServer(ClassLoader loader, File workingDirectory, PrintStream out) throws Exception {
        this.out = out;
        console = new CommandSender() {
            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public void sendMessage(String message) {
                out.println("-> CONSOLE: " + message.replaceAll("\u00A7.", ""));
            }
        };
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(description, new File(workingDirectory, "plugins/" + description.get("name")), loader);
        Bukkit.setOnlinePlayers(online);
        plugin.onEnable();
    }

    /** Carries out one typed line; false when the line is "stop". */
    public boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "stop":
                return false;
            case "join":
                // An offline-mode server derives the UUID from the name, so it is the same after a restart.
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + rest).getBytes(StandardCharsets.UTF_8));
                Player player = new Player(rest, id, new Location(16 * ++joins, 64, 0), out);
                online.put(id, player);
                out.println(rest + " joined at " + player.getLocation());
                break;
            case "quit":
                online.values().removeIf(p -> p.getName().equalsIgnoreCase(rest));
                out.println(rest + " left");
                break;
            case "console":
                dispatch(console, rest, false);
                break;
            case "tab":
                String[] typed = rest.split(" ", 2);
                dispatch(Bukkit.getPlayer(typed[0]), typed.length > 1 ? typed[1] : "", true);
                break;
            default:
                dispatch(Bukkit.getPlayer(words[0]), rest, false);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String typed, boolean complete) {
        if (sender == null) {
            out.println("No such player is online");
            return;
        }
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            out.println("Unknown command: /" + label);
        } else if (complete) {
            out.println(command.getTabCompleter().onTabComplete(sender, command, label, args));
        } else if (!command.getExecutor().onCommand(sender, command, label, args)) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    /** Disables the plug-in; everyone goes offline. */
    public void stop() {
        plugin.onDisable();
        online.clear();
    }

    /** java -jar bukkit-stand-in.jar PLUGIN.jar, then type lines; "stop" or the end of input stops the server. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                ConsoleServer.class.getClassLoader());
        ConsoleServer server = new ConsoleServer(loader, new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // each line is carried out by run
        }
        server.stop();
    }
}
