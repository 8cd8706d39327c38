/*
 * Stand-in for the Paper server (no registry serves it; the game is not rebuilt). Started in a
 * server folder, it loads each plugins/*.jar in its own class loader, registers the commands of its
 * plugin.yml and enables it on the main thread; then it runs console lines from standard input
 * (a line ending in TAB prints completions) until "stop" or the end of input, and disables the
 * plugins in reverse order. Tests start it the same way and load a plugin from its classes folder.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("Server");
    private static final long TICK_MILLIS = 50;

    private final File pluginsFolder;
    private final Commands commands = new Commands();
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> thread(r, "Server async"));

    public StandInServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Usage: java -jar stand-in-server.jar [server folder]; console lines come from standard input. */
    public static void main(String[] args) throws IOException {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        SimpleFormatter text = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] " + r.getLoggerName() + ": " + text.formatMessage(r)
                        + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        File folder = new File(args.length > 0 ? args[0] : ".").toPath().toAbsolutePath().normalize().toFile();
        StandInServer server = new StandInServer(folder);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop"); ) {
            server.console(line).forEach(System.out::println);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads and enables every jar in the plugins folder, in name order. */
    public void start() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plugins are loaded in jar name order only, whereas Paper orders loading by the
            // depend and softdepend entries of plugin.yml.
            Arrays.sort(jars);
            for (File jar : jars) {
                enable(jar);
            }
        }
    }

    /** Loads a plugin from a jar or classes folder and enables it; null if it cannot be loaded. */
    public JavaPlugin enable(File source) {
        return onMain(() -> {
            JavaPlugin plugin;
            YamlConfiguration desc;
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                        StandInServer.class.getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) {
                    throw new IOException("keine plugin.yml");
                }
                try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                    desc = YamlConfiguration.loadConfiguration(reader);
                }
                plugin = (JavaPlugin) loader.loadClass(desc.getString("main")).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                LOG.log(Level.SEVERE, source.getName() + " konnte nicht geladen werden", e);
                return null;
            }
            String name = desc.getString("name");
            plugin.init(this, name, new File(pluginsFolder, name));
            plugins.put(name, plugin);
            // Only the commands section of plugin.yml is read here, so the permissions it declares
            // are never added, whereas Paper registers them while loading the plugin.
            ConfigurationSection cmds = desc.getConfigurationSection("commands");
            for (String label : cmds == null ? List.<String>of() : cmds.getKeys(false)) {
                commands.register(name, new PluginCommand(label, cmds.getString(label + ".description", ""),
                        cmds.getString(label + ".usage", ""), cmds.getStringList(label + ".aliases"), plugin));
            }
            LOG.info("Aktiviere " + name + " " + desc.getString("version", ""));
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Fehler beim Aktivieren von " + name, t);
                disablePlugin(plugin);
            }
            return plugin;
        });
    }

    /** Runs one console line on the main thread and returns what was sent back. */
    public List<String> console(String line) {
        return onMain(() -> {
            List<String> out = new ArrayList<>();
            CommandSender sender = new CommandSender() {
                @Override
                public void sendMessage(String message) {
                    out.add(message);
                }

                @Override
                public boolean hasPermission(String name) {
                    return true;
                }
            };
            String text = line.startsWith("/") ? line.substring(1) : line;
            try {
                if (text.endsWith("\t")) {
                    List<String> completions = commands.tabComplete(sender, text.substring(0, text.length() - 1));
                    out.addAll(completions == null ? List.of() : completions);
                } else if (!text.isBlank() && !commands.dispatch(sender, text.strip())) {
                    out.add("Unbekannter Befehl: " + text.strip().split(" ")[0]);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Fehler bei /" + text.strip(), e);
                out.add("Fehler bei /" + text.strip() + ": " + e);
            }
            return out;
        });
    }

    /** Disables the plugins in reverse load order and ends the server's threads. */
    public void stop() {
        onMain(() -> {
            List<JavaPlugin> list = new ArrayList<>(plugins.values());
            Collections.reverse(list);
            list.forEach(this::disablePlugin);
            return null;
        });
        main.shutdown();
        async.shutdown();
        try {
            main.awaitTermination(10, TimeUnit.SECONDS);
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private <T> T onMain(Callable<T> work) {
        try {
            return main.submit(work).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.registered().put(listener, plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // This only switches the plugin off and logs a failure, whereas Paper's disablePlugin also
        // cancels the plugin's scheduled tasks and unregisters its listeners.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Fehler beim Deaktivieren von " + plugin.getName(), t);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("Permission " + permission.getName() + " gibt es schon");
        }
    }

    @Override
    public void removePermission(Permission permission) {
        permissions.remove(permission.getName().toLowerCase(Locale.ROOT));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return handle(async.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Ticks become fixed 50 ms wall-clock delays on one scheduled thread with no tick loop,
        // whereas on the server a delay counts ticks, which can run late.
        return handle(main.scheduleAtFixedRate(logged(task), delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS,
                TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return handle(main.schedule(logged(task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask handle(Future<?> future) {
        return () -> future.cancel(false);
    }

    /** A throwing task is logged, and a timer keeps running. */
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Fehler in einem Task", t);
            }
        };
    }
}
