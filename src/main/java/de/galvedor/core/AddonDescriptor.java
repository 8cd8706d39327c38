/*
 * Reads addon.yml from an addon jar into a descriptor holding the name, version, main class, API
 * level, hard and soft dependencies, SQL requirement, config-free keys and source jar. read
 * returns null when the jar has no addon.yml and throws an IOException when name or main is blank.
 * Optional fields fall back to defaults.
 */
package de.galvedor.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.YamlConfiguration;

final class AddonDescriptor {
  static final int API_VERSION = 1;

  final String name;
  final String version;
  final String main;
  final int api;
  final List<String> depend;
  final List<String> softdepend;
  final boolean requiresSql;
  final Set<String> configFree;
  final File jar;

  private AddonDescriptor(File jar, YamlConfiguration yml) {
    this.jar = jar;
    this.name = yml.getString("name", "");
    this.version = yml.getString("version", "?");
    this.main = yml.getString("main", "");
    // A missing api key defaults to API_VERSION, so such files pass the manager's version check.
    this.api = yml.getInt("api", API_VERSION);
    this.depend = yml.getStringList("depend");
    this.softdepend = yml.getStringList("softdepend");
    this.requiresSql = yml.getBoolean("requires-sql", false);
    // The config-free list is copied into a set, which collapses duplicate keys.
    this.configFree = new HashSet<>(yml.getStringList("config-free"));
  }

  static AddonDescriptor read(File jar) throws IOException {
    try (JarFile file = new JarFile(jar)) {
      JarEntry entry = file.getJarEntry("addon.yml");
      if (entry == null) return null;
      // The file is always decoded as UTF-8, whatever the platform's default charset.
      try (InputStreamReader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
        AddonDescriptor descriptor = new AddonDescriptor(jar, YamlConfiguration.loadConfiguration(reader));
        if (descriptor.name.isBlank() || descriptor.main.isBlank()) {
          throw new IOException("addon.yml braucht name und main");
        }
        return descriptor;
      }
    }
  }
}
