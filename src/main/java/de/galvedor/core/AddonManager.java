/*
 * Finds addon jars in a folder, drops those that are switched off or unusable, and sorts the rest
 * by dependencies. Each addon is then loaded from a private copy of its jar in its own class
 * loader. Loading runs in phases across all addons: check requirements, instantiate and call
 * onLoad, then enable, so every addon is loaded before any is enabled. The addons map keeps
 * dependency order, and disableAll walks it in reverse. The manager also holds the shared service
 * registry used by AddonContextImpl, and all public operations lock on the manager.
 */
package de.galvedor.core;

import de.galvedor.api.AwdAddon;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

final class AddonManager {
  private final GalveDorCore core;
  private final Logger log;

  enum State { LOADED, ENABLED, FAILED, DISABLED }

  /**
   * Mutable record for one addon. state starts at LOADED and moves to ENABLED, FAILED (with error
   * set) or DISABLED.
   */
  static final class Loaded {
    final AddonDescriptor desc;
    AwdAddon addon;
    AddonContextImpl ctx;
    URLClassLoader loader;
    File copy;
    State state = State.LOADED;
    String error;

    Loaded(AddonDescriptor desc) {
      this.desc = desc;
    }
  }

  private final Map<String, Loaded> addons = new LinkedHashMap<>();
  /**
   * Keyed by the exact Class given to provide, so looking up a supertype finds nothing.
   */
  private final Map<Class<?>, Object> services = new HashMap<>();

  AddonManager(GalveDorCore core) {
    this.core = core;
    this.log = core.getLogger();
  }

  synchronized <T> void putService(Class<T> type, T service) {
    services.put(type, service);
  }

  synchronized void removeService(Class<?> type, Object service) {
    // Only removed while the entry is still this service, not one another addon provided since.
    services.remove(type, service);
  }

  synchronized <T> T service(Class<T> type) {
    // An absent service gives null, because casting null returns null.
    return type.cast(services.get(type));
  }

  synchronized Map<String, Loaded> all() {
    // Returns a copy, so callers can iterate it without holding the manager's lock.
    return new LinkedHashMap<>(addons);
  }

  synchronized void loadAll(File folder) {
    if (!folder.isDirectory() && !folder.mkdirs()) {
      log.severe("Extensions-Ordner nicht nutzbar: " + folder);
      return;
    }
    // Liegengebliebene Jar-Kopien entfernen, solange keine Addons geladen sind.
    File cache = new File(core.getDataFolder(), "jar-cache");
    File[] leftovers = cache.listFiles((dir, n) -> n.endsWith(".jar"));
    // Leftover jar copies are deleted only when no addon is loaded, because loaded addons still
    // read from their copies. Failed deletes are ignored.
    if (leftovers != null && addons.isEmpty()) for (File leftover : leftovers) leftover.delete();
    // ._*-Dateien werden uebersprungen.
    File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("._"));
    if (jars == null) return;
    Map<String, AddonDescriptor> found = new LinkedHashMap<>();
    for (File jar : jars) {
      try {
        AddonDescriptor desc = AddonDescriptor.read(jar);
        if (desc == null) {
          log.warning(jar.getName() + ": keine addon.yml, uebersprungen");
        } else if (desc.api != AddonDescriptor.API_VERSION) {
          log.warning(desc.name + ": API-Version " + desc.api + " passt nicht, uebersprungen");
        } else if (found.putIfAbsent(desc.name, desc) != null) {
          log.warning("Doppeltes Addon " + desc.name + " (" + jar.getName() + ") ignoriert");
        }
      } catch (Exception e) {
        // Any exception, including a blank name or main, skips only that jar.
        log.warning(jar.getName() + ": addon.yml nicht lesbar: " + e.getMessage());
      }
    }
    FileConfiguration cfg = core.getConfig();
    boolean changed = false;
    for (String name : new ArrayList<>(found.keySet())) {
      String path = "addons." + name;
      // A new addon gets the switch addons.<name>: true. A switch set to false removes the addon
      // before ordering, so order() then drops the addons that hard-depend on it.
      if (!cfg.isSet(path)) {
        cfg.set(path, true);
        changed = true;
      } else if (!cfg.getBoolean(path, true)) {
        log.info("Addon " + name + " ist in der config.yml abgeschaltet (addons." + name + ": false), wird nicht geladen.");
        found.remove(name);
      }
    }
    if (changed) {
      core.saveConfig();
      File configFile = new File(core.getDataFolder(), "config.yml");
      log.info("Addon-Schalter in " + configFile.getAbsolutePath()
          + " eingetragen (" + found.size() + " Addons, Dateigroesse " + configFile.length() + " Bytes).");
    }
    // Insertion order into addons becomes dependency order, which the phases below and disableAll
    // rely on.
    for (AddonDescriptor desc : order(found)) {
      Loaded loaded = new Loaded(desc);
      addons.put(desc.name, loaded);
      check(loaded);
    }
    // Every remaining addon is instantiated before any addon is enabled.
    for (Loaded loaded : addons.values()) if (loaded.state == State.LOADED) instantiate(loaded);
    for (Loaded loaded : addons.values()) if (loaded.state == State.LOADED) enable(loaded);
  }

  /**
   * The loop first removes addons whose hard dependency is absent, repeating until nothing
   * changes. For example, if C depends on B and B depends on a missing A, then B is dropped and C
   * follows. What remains is sorted topologically, with soft dependencies counted only when
   * present. Ties keep discovery order.
   */
  private List<AddonDescriptor> order(Map<String, AddonDescriptor> found) {
    Map<String, AddonDescriptor> remaining = new LinkedHashMap<>(found);
    boolean again = true;
    while (again) {
      again = false;
      for (AddonDescriptor desc : new ArrayList<>(remaining.values())) {
        for (String dep : desc.depend) {
          if (!remaining.containsKey(dep)) {
            log.warning(desc.name + ": fehlende Abhaengigkeit " + dep + ", wird nicht geladen");
            remaining.remove(desc.name);
            again = true;
            break;
          }
        }
      }
    }
    // Kante von der Abhaengigkeit zum Abhaengigen
    Map<String, Integer> incoming = new HashMap<>();
    Map<String, List<String>> out = new HashMap<>();
    for (AddonDescriptor desc : remaining.values()) {
      incoming.put(desc.name, 0);
      out.put(desc.name, new ArrayList<>());
    }
    for (AddonDescriptor desc : remaining.values()) {
      List<String> deps = new ArrayList<>(desc.depend);
      deps.addAll(desc.softdepend);
      for (String dep : deps) {
        if (!remaining.containsKey(dep)) continue;
        out.get(dep).add(desc.name);
        incoming.merge(desc.name, 1, Integer::sum);
      }
    }
    Deque<String> ready = new ArrayDeque<>();
    // Only addons with no present dependency seed the queue, in discovery order.
    for (String name : remaining.keySet()) if (incoming.get(name) == 0) ready.add(name);
    List<AddonDescriptor> ordered = new ArrayList<>();
    while (!ready.isEmpty()) {
      String name = ready.poll();
      ordered.add(remaining.get(name));
      for (String next : out.get(name)) {
        // If B soft-depends on A, B starts at 1. After A is taken, B drops to 0 and is queued.
        if (incoming.merge(next, -1, Integer::sum) == 0) ready.add(next);
      }
    }
    // Addons in a cycle never reach zero. For example, if A depends on B and B depends on A,
    // neither is ordered and both are logged.
    for (String name : remaining.keySet()) {
      if (ordered.stream().noneMatch(d -> d.name.equals(name))) {
        log.warning(name + ": Abhaengigkeits-Zyklus, wird nicht geladen");
      }
    }
    return ordered;
  }

  private void check(Loaded loaded) {
    if (loaded.desc.requiresSql && core.storage().type().equals("json")) {
      fail(loaded, "braucht eine SQL-Datenbank, aber storage.type ist json");
    }
  }

  private void fail(Loaded loaded, String error) {
    // What the addon registered is undone, the loader is closed and the copy deleted.
    if (loaded.ctx != null) loaded.ctx.cleanup();
    closeLoader(loaded);
    loaded.state = State.FAILED;
    loaded.error = error;
    log.warning("Addon " + loaded.desc.name + " nicht geladen: " + error);
  }

  private void instantiate(Loaded loaded) {
    try {
      // Geladen wird eine Kopie des Jars im jar-cache.
      File cache = new File(core.getDataFolder(), "jar-cache");
      if (!cache.isDirectory() && !cache.mkdirs()) {
        throw new IOException("Ordner nicht anlegbar: " + cache);
      }
      // The copy gets a random suffix, for example Shop-<random>.jar. The class loader reads the
      // copy, not the jar in the addon folder.
      loaded.copy = Files.createTempFile(cache.toPath(), loaded.desc.name + "-", ".jar").toFile();
      Files.copy(loaded.desc.jar.toPath(), loaded.copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // The parent is the core's class loader, so addon classes resolve the API and core classes
      // through it.
      loaded.loader = new URLClassLoader(new URL[] { loaded.copy.toURI().toURL() }, core.getClass().getClassLoader());
      // The main class needs a no-argument constructor that can be called from here.
      Object instance = loaded.loader.loadClass(loaded.desc.main).getDeclaredConstructor().newInstance();
      if (!(instance instanceof AwdAddon addon)) {
        throw new IllegalStateException(loaded.desc.main + " erbt nicht von AwdAddon");
      }
      loaded.addon = addon;
      loaded.ctx = new AddonContextImpl(core, loaded.desc);
      // attach runs before onLoad so the addon can already use its context in onLoad.
      addon.attach(loaded.ctx);
      addon.onLoad();
    } catch (Throwable t) {
      // Throwable also covers linkage errors.
      fail(loaded, t.toString());
    }
  }

  private void enable(Loaded loaded) {
    // Only hard dependencies have to be enabled. A failed soft dependency does not block this
    // addon.
    for (String dep : loaded.desc.depend) {
      Loaded d = addons.get(dep);
      if (d == null || d.state != State.ENABLED) {
        fail(loaded, "Abhaengigkeit " + dep + " ist nicht aktiv");
        return;
      }
    }
    try {
      loaded.addon.onEnable();
      loaded.state = State.ENABLED;
      log.info("Addon " + loaded.desc.name + " " + loaded.desc.version + " aktiviert");
    } catch (Throwable t) {
      // After a failed onEnable, onDisable gets a chance to undo partial work, and any exception
      // from it is ignored. fail then removes the context's registrations.
      try { loaded.addon.onDisable(); } catch (Throwable ignored) {}
      fail(loaded, t.toString());
    }
  }

  private void disable(Loaded loaded) {
    // onDisable runs only for enabled addons. The others only get their context cleaned up.
    if (loaded.state == State.ENABLED) {
      try {
        loaded.addon.onDisable();
      } catch (Throwable t) {
        log.warning(loaded.desc.name + ": Fehler in onDisable: " + t);
      }
    }
    if (loaded.ctx != null) loaded.ctx.cleanup();
    closeLoader(loaded);
    loaded.state = State.DISABLED;
  }

  private void closeLoader(Loaded loaded) {
    try {
      if (loaded.loader != null) loaded.loader.close();
    } catch (Exception ignored) {}
    loaded.loader = null;
    // If the copy cannot be deleted now, it is deleted on JVM exit, or by the leftover cleanup in
    // loadAll.
    if (loaded.copy != null && !loaded.copy.delete()) {
      loaded.copy.deleteOnExit();
    }
    loaded.copy = null;
  }

  synchronized void disableAll() {
    List<Loaded> list = new ArrayList<>(addons.values());
    // Reverse load order disables dependents before the addons they depend on.
    Collections.reverse(list);
    for (Loaded loaded : list) disable(loaded);
    addons.clear();
    services.clear();
  }

  synchronized String reloadAll(File folder) {
    int before = addons.size();
    disableAll();
    loadAll(folder);
    int enabled = 0;
    StringBuilder problems = new StringBuilder();
    for (Loaded loaded : addons.values()) {
      if (loaded.state == State.ENABLED) enabled++;
      else problems.append("\n - ").append(loaded.desc.name).append(": ").append(loaded.error);
    }
    // Produces, for example, "2 von 3 Addons neu geladen (vorher 3)." followed by one line per
    // addon that is not enabled, with its error. Addons filtered out before ordering are not
    // counted.
    return enabled + " von " + addons.size() + " Addons neu geladen (vorher " + before + ")." + problems;
  }

  synchronized String reload(String name) {
    Loaded loaded = addons.get(name);
    if (loaded == null) return "Unbekanntes Addon: " + name;
    File jar = loaded.desc.jar;
    // Only this addon is disabled. Addons depending on it keep their state.
    disable(loaded);
    try {
      AddonDescriptor desc = AddonDescriptor.read(jar);
      if (desc == null) return "addon.yml fehlt in " + jar.getName();
      // The same checks as in loadAll: API version and the addons.<name> switch.
      if (desc.api != AddonDescriptor.API_VERSION) return "Fehler: API-Version " + desc.api + " passt nicht";
      if (!core.getConfig().getBoolean("addons." + desc.name, true)) return "Addon " + desc.name + " ist in der config.yml abgeschaltet";
      Loaded fresh = new Loaded(desc);
      // The entry is stored under the name read now. If addon.yml's name has changed, the old
      // entry stays in the map as DISABLED.
      addons.put(desc.name, fresh);
      check(fresh);
      if (fresh.state == State.LOADED) instantiate(fresh);
      if (fresh.state == State.LOADED) enable(fresh);
      return fresh.state == State.ENABLED
          ? "Addon " + desc.name + " neu geladen"
          : "Fehler: " + fresh.error;
    } catch (Exception e) {
      return "Fehler: " + e.getMessage();
    }
  }
}
