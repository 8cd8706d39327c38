/*
 * Gives one addon its own view of the core: a data folder, a logger, a lazily loaded config,
 * storage tables and services, plus wrappers for registering commands, listeners, scheduled tasks
 * and permissions. Each registration that has to be undone is recorded in one of the lists below.
 * The manager calls cleanup() when the addon is disabled or fails to load or enable, and cleanup()
 * reverses those registrations. Nothing is read from or written to config.yml until config() has
 * been called at least once.
 */
package de.galvedor.core;

import de.galvedor.api.AddonContext;
import de.galvedor.api.Storage;
import de.galvedor.api.Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.scheduler.BukkitTask;

final class AddonContextImpl implements AddonContext {
  private final GalveDorCore core;
  private final AddonDescriptor desc;
  private final File dataFolder;
  private final Logger logger;
  private FileConfiguration config;

  private final List<Command> commands = new ArrayList<>();
  private final List<Listener> listeners = new ArrayList<>();
  /**
   * Only this list is synchronized. cleanup() cancels and clears it while holding its lock, so an
   * add from another thread cannot land in the middle of that loop.
   */
  private final List<BukkitTask> tasks = Collections.synchronizedList(new ArrayList<>());
  private final List<Permission> permissions = new ArrayList<>();
  /**
   * Holds the service types and services this addon registered through provide(), so cleanup() can
   * remove them from the manager's shared map.
   */
  private final Map<Class<?>, Object> provided = new HashMap<>();

  AddonContextImpl(GalveDorCore core, AddonDescriptor desc) {
    this.core = core;
    this.desc = desc;
    // Each addon gets the folder addons/<name> inside the core's data folder, for example
    // addons/Shop. The result of mkdirs is ignored, so a failure only shows up later when files
    // are written there.
    this.dataFolder = new File(core.getDataFolder(), "addons/" + desc.name);
    this.logger = Logger.getLogger("GalveDor-Core/" + desc.name);
    // Records are also passed to the core logger's handlers, so addon output goes wherever the
    // core's output goes, under the addon's own logger name.
    logger.setParent(core.getLogger());
    logger.setUseParentHandlers(true);
    dataFolder.mkdirs();
  }

  @Override public String name() { return desc.name; }
  @Override public File dataFolder() { return dataFolder; }
  @Override public Logger logger() { return logger; }
  @Override public Storage storage() { return core.storage(); }
  @Override public Table table(String table, String... columns) {
    // The storage always receives this addon's name as the first argument. The addon itself only
    // supplies the table name and the columns.
    return core.storage().table(desc.name, table, columns);
  }

  /**
   * The config is loaded once and then cached. Synchronization keeps two first calls from copying
   * or merging the file at the same time. Later edits to the file on disk are not picked up by
   * this context.
   */
  @Override public synchronized FileConfiguration config() {
    if (config == null) {
      File file = new File(dataFolder, "config.yml");
      if (!file.exists()) {
        // If the jar has no config.yml, nothing is written here, so the loaded configuration has
        // no values from disk.
        copyDefault(file);
      } else {
        // Bestehende config.yml wird mit der im Addon-Jar eingebetteten Standard-config.yml abgeglichen.
        mergeDefault(file);
      }
      config = YamlConfiguration.loadConfiguration(file);
    }
    return config;
  }

  private void mergeDefault(File target) {
    // Merging is skipped when the core's config-auto-update is false. A missing key counts as
    // true.
    if (!core.getConfig().getBoolean("config-auto-update", true)) return;
    try (JarFile jar = new JarFile(desc.jar)) {
      JarEntry entry = jar.getJarEntry("config.yml");
      if (entry == null) return;
      try (InputStream in = jar.getInputStream(entry)) {
        // The addon.yml config-free keys are passed to the merger together with the existing file
        // and the jar's default.
        ConfigMerger.mergeFile(target, in, desc.configFree, logger);
      }
    } catch (IOException e) {
      // Errors are logged rather than thrown, so config() still loads whatever file is already
      // there.
      logger.warning("config.yml konnte nicht abgeglichen werden: " + e.getMessage());
    }
  }

  private void copyDefault(File target) {
    try (JarFile jar = new JarFile(desc.jar)) {
      JarEntry entry = jar.getJarEntry("config.yml");
      if (entry == null) return;
      try (InputStream in = jar.getInputStream(entry)) {
        // Files.copy without options refuses an existing target. config() only calls this when the
        // file does not exist yet.
        Files.copy(in, target.toPath());
      }
    } catch (IOException e) {
      logger.warning("config.yml konnte nicht kopiert werden: " + e.getMessage());
    }
  }

  @Override public synchronized void saveConfig() {
    // config stays null until config() has run, so calling this earlier writes nothing.
    if (config == null) return;
    try {
      config.save(new File(dataFolder, "config.yml"));
    } catch (IOException e) {
      logger.warning("config.yml konnte nicht gespeichert werden: " + e.getMessage());
    }
  }

  @Override
  public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
    // The command is built in code with an empty description and the usage "/<name>". Every given
    // alias is registered along with the name.
    Command command = new Command(name, "", "/" + name, List.of(aliases)) {
      @Override
      public boolean execute(CommandSender sender, String label, String[] args) {
        // A sender without the permission ends the command here with true, so the executor never
        // runs.
        if (!testPermission(sender)) return true;
        return executor.onCommand(sender, this, label, args);
      }

      @Override
      public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // Completion is delegated only when the executor also implements TabCompleter. Otherwise,
        // or when it returns null, the result is an empty list instead of Command's default
        // completion.
        if (executor instanceof TabCompleter completer) {
          List<String> result = completer.onTabComplete(sender, this, label, args);
          if (result != null) return result;
        }
        return List.of();
      }
    };
    if (permission != null && !permission.isEmpty()) command.setPermission(permission);
    // The fallback prefix "awd" also makes the command reachable as /awd:<name>.
    Bukkit.getCommandMap().register("awd", command);
    commands.add(command);
  }

  @Override
  public void registerListener(Listener listener) {
    // Listeners are registered against the core plugin, so cleanup() has to unregister each
    // listener object separately.
    Bukkit.getPluginManager().registerEvents(listener, core);
    listeners.add(listener);
  }

  @Override
  public void runSync(Runnable task) {
    // One-shot tasks from runSync and runAsync are not recorded, so cleanup() cannot cancel them.
    Bukkit.getScheduler().runTask(core, task);
  }

  @Override
  public void runAsync(Runnable task) {
    Bukkit.getScheduler().runTaskAsynchronously(core, task);
  }

  @Override
  public void runTimer(long delayTicks, long periodTicks, Runnable task) {
    // Repeating tasks are recorded so cleanup() can cancel them. Delays and periods are server
    // ticks, so a delay of 0 with a period of 20 runs about once a second.
    tasks.add(Bukkit.getScheduler().runTaskTimer(core, task, delayTicks, periodTicks));
  }

  @Override
  public void registerPermission(String name, boolean grantToAll) {
    // grantToAll true grants the permission to everyone by default. false grants it only to
    // operators.
    Permission permission = new Permission(name,
        grantToAll ? PermissionDefault.TRUE : PermissionDefault.OP);
    // Nur anlegen, wenn die Permission noch nicht existiert.
    if (Bukkit.getPluginManager().getPermission(name) == null) {
      Bukkit.getPluginManager().addPermission(permission);
      // Only permissions this context created are recorded, so cleanup() never removes a
      // permission that someone else registered first.
      permissions.add(permission);
    }
  }

  @Override
  public void runLater(long delayTicks, Runnable task) {
    // Each runLater call adds an entry, and entries stay in the list even after the task has run,
    // until cleanup().
    tasks.add(Bukkit.getScheduler().runTaskLater(core, task, delayTicks));
  }

  @Override
  public boolean pluginPresent(String name) {
    return Bukkit.getPluginManager().getPlugin(name) != null;
  }

  @Override
  public <T> void provide(Class<T> type, T service) {
    core.addons().putService(type, service);
    // A second provide for the same type replaces the shared entry in the manager's map.
    provided.put(type, service);
  }

  @Override
  public <T> T service(Class<T> type) {
    return core.addons().service(type);
  }

  /**
   * Undoes everything this context registered: commands, listeners, recorded tasks, created
   * permissions and provided service types. Each list is cleared afterwards, so a second call does
   * nothing.
   */
  void cleanup() {
    CommandMap map = Bukkit.getCommandMap();
    for (Command command : commands) {
      command.unregister(map);
      // Command.unregister does not remove entries from the known-commands table. Every key still
      // pointing at this exact instance, including the name, aliases and awd: forms, is therefore
      // removed by identity.
      map.getKnownCommands().values().removeIf(c -> c == command);
    }
    commands.clear();
    for (Listener listener : listeners) HandlerList.unregisterAll(listener);
    listeners.clear();
    synchronized (tasks) {
      for (BukkitTask task : tasks) task.cancel();
      tasks.clear();
    }
    for (Permission permission : permissions) Bukkit.getPluginManager().removePermission(permission);
    permissions.clear();
    provided.forEach((type, service) -> core.addons().removeService(type, service));
    provided.clear();
  }
}
