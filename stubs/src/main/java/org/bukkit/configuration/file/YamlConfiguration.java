/*
 * Stand-in for the Paper API (no registry serves it): a configuration in YAML. Parsing and writing
 * are SnakeYAML's; the comment lines over each key are read on load and written on save.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** Builds plain values (scalars, lists) from parsed nodes. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }

    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final Values values;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        loaderOptions.setProcessComments(true);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        values = new Values(loaderOptions);
        representer = new Representer(dumperOptions);
        yaml = new Yaml(values, representer, dumperOptions, loaderOptions);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Kann " + file + " nicht laden", e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            // The reader is left open here, while Paper's load closes it.
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Kann Konfiguration nicht laden", e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node root;
        try {
            root = yaml.compose(new StringReader(contents));
            // The content is cleared before the top-level check, so a document whose top level is
            // not a map leaves this config empty; Paper throws before clearing and keeps the old
            // values.
            map.clear();
            comments.clear();
            if (root == null) {
                return;
            }
            if (!(root instanceof MappingNode mapping)) {
                throw new InvalidConfigurationException("Oberste Ebene ist keine Map", null);
            }
            read(mapping, this);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void read(MappingNode node, MemorySection into) {
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(values.value(tuple.getKeyNode()));
            Object value;
            if (tuple.getValueNode() instanceof MappingNode sub) {
                MemorySection section = new MemorySection();
                read(sub, section);
                value = section;
            } else {
                value = values.value(tuple.getValueNode());
            }
            into.set(key, value);
            List<String> lines = new ArrayList<>();
            // Only block comments are kept, so inline comments after a value are lost on load and
            // save, unlike Paper, which keeps them too.
            for (CommentLine line : orEmpty(tuple.getKeyNode().getBlockComments())) {
                String text = line.getValue();
                lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : text.startsWith(" ") ? text.substring(1) : text);
            }
            if (!lines.isEmpty()) {
                into.setComments(key, lines);
            }
        }
    }

    private static List<CommentLine> orEmpty(List<CommentLine> lines) {
        return lines == null ? List.of() : lines;
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        yaml.serialize(write(this), out);
        return out.toString();
    }

    private MappingNode write(MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof MemorySection sub ? write(sub) : representer.represent(entry.getValue());
            List<CommentLine> lines = new ArrayList<>();
            for (String text : section.getComments(entry.getKey())) {
                lines.add(text == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, " " + text, CommentType.BLOCK));
            }
            key.setBlockComments(lines);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
