/*
 * Runs a StandInServer in a temporary folder with GalveDor-Core enabled from the location of its
 * compiled classes, and collects the records that reach the GalveDor-Core logger into a list.
 * Addon jars are built by compiling a small class a.Main at test time. A test constructs the
 * harness, optionally writes config.yml, writes addon jars and then calls start. run sends console
 * lines, and stop or close shuts the server down. close also detaches the log handler, so a
 * harness that is never closed keeps collecting lines.
 */
package de.galvedor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import de.galvedor.api.AwdAddon;
import org.bukkit.Bukkit;
import standin.StandInServer;

/** The stand-in server in a temporary folder, with GalveDor-Core loaded from its classes folder. */
final class Harness implements AutoCloseable {
    final File root;
    final File data;
    final File ext;
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Both are set by start; stop clears server, and start may be called again to restart in the
     * same folder.
     */
    StandInServer server;
    GalveDorCore core;
    private final Logger coreLogger = Logger.getLogger("GalveDor-Core");
    /**
     * Stores each record as "loggerName: message" using the raw message, without formatting
     * parameters.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getLoggerName() + ": " + r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    Harness(File root) {
        this.root = root;
        // Mirrors a server layout: plugins/GalveDor-Core is the data folder, with extensions
        // inside it.
        data = new File(root, "plugins/GalveDor-Core");
        ext = new File(data, "extensions");
        ext.mkdirs();
        // Attached in the constructor, so records logged during start are captured too.
        coreLogger.addHandler(handler);
    }

    /** Writes the server's config.yml before the start. */
    Harness config(String yaml) throws IOException {
        Files.writeString(new File(data, "config.yml").toPath(), yaml);
        return this;
    }

    Harness start() {
        server = new StandInServer(root);
        // The plugin is loaded from the directory or jar that holds the compiled GalveDorCore
        // class.
        core = (GalveDorCore) server.enable(location(GalveDorCore.class));
        return this;
    }

    String run(String line) {
        // Console reply lines are joined with newlines, so a multi-line reply compares as a single
        // string.
        return String.join("\n", server.console(line));
    }

    AddonManager.Loaded addon(String name) {
        return core.addons().all().get(name);
    }

    boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    /** Stops the server as at its shutdown; addons and storage are disabled. */
    void stop() {
        server.stop();
        server = null;
    }

    @Override
    public void close() {
        // close may follow an explicit stop; the null check prevents stopping twice.
        if (server != null) stop();
        coreLogger.removeHandler(handler);
    }

    static File location(Class<?> type) {
        try {
            // Turns the class's code source URL into a file, such as the classes folder of the
            // test build.
            return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes an addon jar: addon.yml, an optional config.yml, and class a.Main compiled from
     * "public class Main extends " + body against the plugin and the server API only.
     */
    static File addon(File jar, String yml, String config, String body) throws IOException {
        // Classes are compiled into a sibling folder named <jar>.classes, so each jar gets its own
        // output.
        Path out = Files.createDirectories(jar.toPath().resolveSibling(jar.getName() + ".classes"));
        Path src = out.resolve("a/Main.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package a; import de.galvedor.api.*; import java.util.*;"
                + " import org.bukkit.command.*; public class Main extends " + body);
        // The classpath is only the location of the API classes plus that of Bukkit.
        String cp = location(AwdAddon.class) + File.pathSeparator + location(Bukkit.class);
        // A nonzero compiler exit aborts with the body in the message; since null streams are
        // passed, diagnostics go to the standard streams.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", out.toString(), src.toString()) != 0) {
            throw new IllegalStateException("Addon kompiliert nicht: " + body);
        }
        try (JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar));
             Stream<Path> classes = Files.list(out.resolve("a"))) {
            // A null yml or config leaves that entry out; the discovery test relies on this for
            // its jar without an addon.yml.
            if (yml != null) put(zip, "addon.yml", yml.getBytes(StandardCharsets.UTF_8));
            if (config != null) put(zip, "config.yml", config.getBytes(StandardCharsets.UTF_8));
            // Every .class file in package a is packed, including nested classes the compiler
            // writes next to Main.
            for (Path c : (Iterable<Path>) classes::iterator) {
                if (c.toString().endsWith(".class")) put(zip, "a/" + c.getFileName(), Files.readAllBytes(c));
            }
        }
        return jar;
    }

    /** An addon jar named <name>.jar in the extensions folder, with addon.yml "name", "version: 1", "main" and more. */
    File addon(String name, String moreYml, String body) throws IOException {
        // addon.yml starts with name, version 1 and main a.Main, followed by moreYml, which must
        // end in a newline when it is not empty.
        return addon(new File(ext, name + ".jar"), "name: " + name + "\nversion: 1\nmain: a.Main\n" + moreYml, null, body);
    }

    private static void put(JarOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new JarEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
