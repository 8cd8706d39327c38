/*
 * Stand-in for the Paper API (no registry serves it): a level of a configuration. Paths are dotted
 * ("storage.sqlite.file"), keys keep their order, and each key may carry the comment lines over it
 * (null for a blank line).
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    Object get(String path);

    /** Sets a value, creating the sections on the way; null removes the key with its comments. */
    void set(String path, Object value);

    String getString(String path);

    /** The value as text, or {@code def} if there is none. */
    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    /** The list's items as text; empty if the value is no list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** An empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    /** The keys, with deep also those of the subsections as relative dotted paths. */
    Set<String> getKeys(boolean deep);

    /** Like getKeys, with values; subsections appear as sections. */
    Map<String, Object> getValues(boolean deep);

    /** Whether the path holds a value (no defaults exist here, so both forms agree). */
    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);
}
