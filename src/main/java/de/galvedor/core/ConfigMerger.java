/*
 * Merges a bundled default config.yml into an existing one. mergeFile parses the defaults text
 * twice, once as the reference to walk and once as the output, and loads the existing file. walk
 * then copies existing values into the output level by level, collecting added and removed dotted
 * paths. Only when either list is non-empty is the old file copied to <name>.bak and overwritten
 * with the output; otherwise the file is not touched. Read and parse errors end the merge without
 * writing and are reported only through the logger.
 */
package de.galvedor.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gleicht eine Plugin-eigene {@code config.yml} gegen die mitgelieferte
 * Standardausgabe ab (bestehende Server-Werte bleiben erhalten).
 *
 * <p>Das Ergebnis wird aus dem Quelltext der Standardausgabe aufgebaut, so
 * dass deren Kommentare und Anordnung erhalten bleiben; die Werte der
 * bestehenden Datei werden darin uebernommen.
 *
 * <p><b>Modi</b>, gesteuert pro Pfad:
 * <ul>
 *   <li><b>Blatt (Skalar/Liste)</b>: existiert der Schluessel in der
 *   bestehenden Datei, wird deren Wert uebernommen; fehlt er, bleibt der
 *   Standardwert und der Pfad wird als neu gemeldet.</li>
 *   <li><b>Abschnitt mit Kindern in der Standardausgabe</b>: wird rekursiv
 *   nach denselben Regeln abgeglichen.</li>
 *   <li><b>Abschnitt in {@code wholePaths} oder leerer Standard-Abschnitt</b>:
 *   der gesamte Inhalt wird aus der bestehenden Datei uebernommen, die
 *   Kommentare des Standards bleiben erhalten.</li>
 * </ul>
 * Schluessel der bestehenden Datei, die die Standardausgabe nicht mehr
 * fuehrt, entfallen und werden als entfernt gemeldet.
 *
 * <p>Ist eine bestehende Datei kein gueltiges YAML, wird sie unveraendert
 * gelassen.
 */
public final class ConfigMerger {

    /**
     * No instances; everything is static.
     */
    private ConfigMerger() {
    }

    /**
     * Ergebnis eines Abgleichs.
     * {@code written} gibt an, ob die Datei neu geschrieben wurde.
     */
    public record Result(List<String> added, List<String> removed, boolean written) {
    }

    /**
     * Merge {@code defaults} (InputStream der jar-seitigen
     * Standard-{@code config.yml}) in {@code file} (bestehende Server-
     * Konfiguration). Schreibt {@code file} nur neu, wenn tatsaechlich
     * Eintraege fehlten oder entfielen; {@code false}-Rueckgabewert heisst
     * "bleibt unveraendert".
     *
     * <p>Lese- und Parse-Fehler werden protokolliert statt geworfen; die
     * bestehende Datei bleibt dann unveraendert.
     *
     * @param wholePaths Punkt-getrennte Pfade, deren gesamter Inhalt aus der
     *        bestehenden Datei uebernommen wird (siehe Klassen-Javadoc).
     */
    public static Result mergeFile(File file, InputStream defaults, Set<String> wholePaths,
                                   Logger log) {
        try {
            // merged wird aus demselben Quelltext wie die Standardausgabe
            // geladen, damit deren Kommentare erhalten bleiben.
            String defaultsYaml = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
            // def is the untouched reference that walk iterates over. merged is a separate copy of
            // the same text, because walk rewrites merged while iterating def.
            YamlConfiguration def = new YamlConfiguration();
            def.loadFromString(defaultsYaml);
            YamlConfiguration oldCfg = new YamlConfiguration();
            // A missing or invalid existing file raises an exception that is caught below, so the
            // result is written=false and nothing changes on disk.
            oldCfg.load(file);
            YamlConfiguration merged = new YamlConfiguration();
            merged.loadFromString(defaultsYaml);

            List<String> added = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            // Starts at the root with an empty prefix, so reported paths are full dotted paths
            // such as "storage.type".
            walk(def, oldCfg, merged, "", wholePaths, added, removed);

            // Changed values alone never cause a write, since the existing file already holds
            // them; a rewrite happens only when keys were added or removed.
            if (added.isEmpty() && removed.isEmpty()) {
                return new Result(added, removed, false);
            }

            // Sicherung der bestehenden Datei, bevor sie ausgetauscht wird.
            File backup = new File(file.getParentFile(), file.getName() + ".bak");
            // REPLACE_EXISTING means only the most recent pre-merge state survives in the .bak
            // file.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // merged ist das aktualisierte Standard-Geruest: bestehende Werte
            // sind eingeflossen, entfernte Schluessel fehlen, neue enthalten ihren
            // Standardwert.
            merged.save(file);

            if (log != null) {
                if (!added.isEmpty()) {
                    log.info("config.yml: neue Eintraege ergaenzt: " + String.join(", ", added));
                }
                if (!removed.isEmpty()) {
                    log.info("config.yml: veraltete Eintraege entfernt: " + String.join(", ", removed));
                }
                log.info("config.yml aktualisiert (Sicherung: " + backup.getName() + ").");
            }
            return new Result(added, removed, true);
        } catch (IOException | InvalidConfigurationException e) {
            if (log != null) {
                log.warning("config.yml konnte nicht abgeglichen werden (bleibt unveraendert): " + e.getMessage());
            }
            // A failed merge also returns empty lists, so callers can only distinguish it from
            // "nothing to do" through the log.
            return new Result(List.of(), List.of(), false);
        }
    }

    /**
     * Gleicht {@code section} (aktuelle Ebene der Standard-Ausgabe) mit
     * der bestehenden Datei ab, uebernimmt deren Werte in {@code merged}
     * und meldet neue bzw. nicht mehr vorhandene Schluessel.
     */
    private static void walk(ConfigurationSection section, ConfigurationSection old,
                             ConfigurationSection merged, String prefix, Set<String> wholePaths,
                             List<String> added, List<String> removed) {
        // merged ist von Anfang an der Standard-Stand - daraus wird nur
        // ueberschrieben, was die bestehende Datei bereits hat.
        for (String key : section.getKeys(false)) {
            String path = prefix + key;
            // contains(key, true) ignores default values and checks only what the existing section
            // itself holds.
            boolean oldHas = old.contains(key, true);

            if (!section.isConfigurationSection(key)) {
                // Blattwert oder Liste: Wert der bestehenden Datei uebernehmen,
                // sofern sie ihn als Blatt kennt.
                if (!oldHas) {
                    added.add(path); // Wert bleibt in merged beim Standard
                } else if (old.isConfigurationSection(key)) {
                    // war zuvor ein Abschnitt, ist jetzt ein Blatt: Standardwert
                    // bleibt, Pfad wird gemeldet.
                    added.add(path);
                } else {
                    // The existing value wins even if its type differs from the default, e.g. a
                    // default of 5 with an existing "five" keeps "five".
                    merged.set(key, old.get(key));
                }
                continue;
            }

            // Abschnitt
            ConfigurationSection sub = section.getConfigurationSection(key);
            // A default section without children is handled like a whole path. For example, a
            // default "custom: {}" takes over whatever the existing file has under custom.
            boolean isEmptyDefault = sub.getKeys(false).isEmpty();
            boolean isWholePath = wholePaths.contains(path);

            if (!oldHas) {
                // neuer Abschnitt -> als Ganzes aus der Standard-Ausgabe
                // uebernehmen; keine Rekursion fuer diesen Zweig.
                added.add(path);
                continue;
            }

            // The key exists in the old file but holds a plain value where the default now has a
            // section.
            ConfigurationSection oldSub = old.isConfigurationSection(key)
                    ? old.getConfigurationSection(key)
                    : null;
            if (oldSub == null) {
                // war Blatt, ist jetzt Abschnitt: Struktur aus der
                // Standard-Ausgabe uebernehmen.
                added.add(path);
                continue;
            }

            if (isWholePath || isEmptyDefault) {
                // Inhalt komplett aus der bestehenden Datei uebernehmen; die
                // Kommentare des Standards vorher sichern und wieder setzen.
                List<String> comments = merged.getComments(key);
                // Clearing first ensures default children that the old file lacks do not survive.
                // Clearing also drops the key's comments, which is why they were saved just above.
                merged.set(key, null);
                // getValues(true) flattens all depths, and subsection entries are skipped because
                // setting their leaf paths recreates them. For example, old addons.foo.bar: 1
                // yields "foo" (skipped) and "foo.bar" (set). Keys inside such a branch are never
                // reported as added or removed.
                for (Map.Entry<String, Object> e : oldSub.getValues(true).entrySet()) {
                    if (!(e.getValue() instanceof ConfigurationSection)) {
                        merged.set(key + "." + e.getKey(), e.getValue());
                    }
                }
                // Ein leerer Abschnitt muss als Section in merged bestehen bleiben.
                if (merged.get(key) == null) {
                    merged.createSection(key);
                }
                if (!comments.isEmpty()) {
                    merged.setComments(key, comments);
                }
            } else {
                // Recurses with the dotted path as the new prefix, e.g. "storage." for children of
                // storage.
                walk(sub, oldSub, merged.getConfigurationSection(key), path + ".", wholePaths, added, removed);
            }
        }

        // alles in der bestehenden Datei, was in der Standard-Ausgabe nicht
        // mehr vorkommt, fehlt in merged und wird als entfernt gemeldet.
        for (String key : old.getKeys(false)) {
            if (!section.contains(key, true)) {
                removed.add(prefix + key);
            }
        }
    }
}
