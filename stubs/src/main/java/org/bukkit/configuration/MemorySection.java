/* Stand-in for the Paper API (no registry serves it): a configuration level held in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    /** Key to value; a value is a MemorySection, a list or a scalar. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Key to the comment lines over it. */
    protected final Map<String, List<String>> comments = new HashMap<>();

    /** The section that holds the path's last key; null if a step is missing and create is off. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; start = dot + 1, dot = path.indexOf('.', start)) {
            String step = path.substring(start, dot);
            Object next = section.map.get(step);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection();
                section.map.put(step, next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String key(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        MemorySection section = holder(path, false);
        // An empty path gives null here, unlike Paper, which returns the section itself.
        return section == null ? null : section.map.get(key(path));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (value != null) {
            section.map.put(key(path), value);
        } else if (section != null) {
            section.map.remove(key(path));
            section.comments.remove(key(path));
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Any non-null item is kept as text, lists and sections too, while Paper keeps
                // only strings and primitive wrappers.
                if (item != null) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection sub) {
                sub.getValues(true).forEach((k, v) -> out.put(entry.getKey() + "." + k, v));
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null : section.comments.get(key(path));
        return lines == null ? List.of() : new ArrayList<>(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection section = holder(path, false);
        if (section != null) {
            section.comments.put(key(path), new ArrayList<>(lines));
        }
    }
}
