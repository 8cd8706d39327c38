/*
 * Exercises an addon's context against a running server. Each test starts a Harness with two
 * addons: Shop, built with its own config.yml and a config-free list, and Other. The tests then
 * call Shop's AddonContextImpl directly and check the effect through Bukkit, the captured log and
 * the files. Several tests finish with "awd reload Shop" and then check that the commands,
 * listeners, tasks, permissions and services Shop registered through its context are gone. The
 * fields h and dir are inherited from WithServer.
 */
package de.galvedor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 12 to 15: what an addon reaches through its context. */
class AddonContextTest extends WithServer {
    /**
     * Bundled defaults for Shop: a comment line, a plain key, and a nested section free that the
     * addon.yml lists under config-free.
     */
    static final String CONFIG = "# Gruss\ngreeting: moin\nfree:\n  a: 1\n";

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir);
        // Shop uses the full jar form so it can carry a config.yml; unlike the jars from the
        // instance helper, its addon.yml has no version line.
        Harness.addon(new File(h.ext, "Shop.jar"), "name: Shop\nmain: a.Main\nconfig-free: [free]\n", CONFIG, ServerTest.PLAIN);
        // Other is only needed as the consumer in the service test.
        h.addon("Other", "", ServerTest.PLAIN);
        h.start();
    }

    /**
     * Looked up on every call rather than cached, so assertions made after a reload see whatever
     * entry the manager holds at that point.
     */
    AddonContextImpl shop() {
        return h.addon("Shop").ctx;
    }

    @Test
    void nameDataFolderAndLogger() {
        assertEquals("Shop", shop().name());
        // The data folder is addons/Shop under the core's data folder, and it already exists
        // before the test uses it.
        assertEquals(new File(h.data, "addons/Shop"), shop().dataFolder());
        assertTrue(shop().dataFolder().isDirectory());
        shop().logger().info("hallo");
        // The record is captured under the logger name GalveDor-Core/Shop, so an addon's messages
        // can be told apart by that prefix.
        assertTrue(h.log.contains("GalveDor-Core/Shop: hallo"));
    }

    @Test
    void configIsCopiedThenMergedKeepingConfigFreeKeys() throws Exception {
        File file = new File(shop().dataFolder(), "config.yml");
        // No config.yml is written at start; the first config() call copies the jar's file byte
        // for byte, comments included.
        assertFalse(file.exists());
        assertEquals("moin", shop().config().getString("greeting"));
        assertEquals(CONFIG, Files.readString(file.toPath()));
        shop().config().set("greeting", "hallo");
        shop().saveConfig();
        // saveConfig writes the changed value and keeps the leading comment.
        assertTrue(Files.readString(file.toPath()).startsWith("# Gruss\ngreeting: hallo\n"));

        // Replaces Shop.jar with defaults that add a commented key extra and put a different
        // child, b, under free.
        Harness.addon(new File(h.ext, "Shop.jar"), "name: Shop\nmain: a.Main\nconfig-free: [free]\n",
                "# Gruss\ngreeting: moin\n# Neu\nextra: 2\nfree:\n  b: 2\n", ServerTest.PLAIN);
        h.run("awd reload Shop");
        // After the reload the user's value hallo survives, and the new key extra is merged in
        // with its comment.
        assertEquals("hallo", shop().config().getString("greeting"));
        assertEquals(2, shop().config().getInt("extra", 0));
        // Because free is config-free, only the user's child a remains there, and b from the new
        // defaults is not added.
        assertEquals(Set.of("a"), shop().config().getConfigurationSection("free").getKeys(true));
        assertTrue(Files.readString(file.toPath()).contains("# Neu\nextra: 2\n"));
    }

    @Test
    void registrationsWorkAndAreUndoneOnDisable() throws Exception {
        // A copy-on-write list, because the async and timer tasks append from other threads while
        // the test thread reads.
        List<String> ran = new CopyOnWriteArrayList<>();
        // Registered with permission shop.home and alias h; the executor echoes the label it was
        // called with, so each dispatch path gives a different reply.
        shop().registerCommand("home", "shop.home", new TabExecutor() {
            @Override
            public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                sender.sendMessage(label + " " + String.join(" ", args));
                return true;
            }

            @Override
            public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
                return List.of("hier");
            }
        }, "h");
        assertEquals("home x", h.run("home x"));
        assertEquals("h y", h.run("h y"));
        // Every registered command can also be reached under the awd: prefix.
        assertEquals("awd:home z", h.run("awd:home z"));
        // A trailing tab in the console line asks for completion, which onTabComplete answers.
        assertEquals("hier", h.run("home \t"));
        List<String> denied = new ArrayList<>();
        // A sender with no permissions receives the core's denial text naming shop.home instead of
        // the executor's echo.
        Bukkit.getCommandMap().dispatch(new CommandSender() {
            @Override public void sendMessage(String message) { denied.add(message); }
            @Override public boolean hasPermission(String name) { return false; }
        }, "home x");
        assertEquals(List.of("Dazu fehlt dir die Berechtigung shop.home."), denied);

        Listener listener = new Listener() {};
        shop().registerListener(listener);
        assertTrue(HandlerList.registered().containsKey(listener));
        shop().registerPermission("shop.use", true);
        shop().registerPermission("shop.admin", false);
        // grantToAll true maps to PermissionDefault.TRUE, and false maps to OP.
        assertEquals(PermissionDefault.TRUE, Bukkit.getPluginManager().getPermission("shop.use").getDefault());
        assertEquals(PermissionDefault.OP, Bukkit.getPluginManager().getPermission("shop.admin").getDefault());
        shop().runSync(() -> ran.add("sync"));
        shop().runAsync(() -> ran.add("async"));
        // Delays and periods are in ticks; the 300 ms sleep gives the server time to run all four
        // tasks.
        shop().runLater(2, () -> ran.add("later"));
        shop().runTimer(0, 1, () -> ran.add("tick"));
        Thread.sleep(300);
        assertTrue(ran.containsAll(List.of("sync", "async", "later", "tick")), ran.toString());

        h.run("awd reload Shop");
        // The size is taken right after the reload and must not grow during the next 200 ms, which
        // shows the timer was cancelled.
        int ticks = ran.size();
        Thread.sleep(200);
        assertEquals(ticks, ran.size());
        // The reload also removes the command together with its alias and awd: label, the listener
        // and the permission.
        assertTrue(h.run("home x").startsWith("Unbekannter Befehl"));
        assertFalse(Bukkit.getCommandMap().getKnownCommands().keySet().stream().anyMatch(k -> k.endsWith("home") || k.endsWith(":h")));
        assertFalse(HandlerList.registered().containsKey(listener));
        assertNull(Bukkit.getPluginManager().getPermission("shop.use"));
    }

    @Test
    void servicesAreSharedUntilTheProviderIsDisabled() {
        // Any object can serve as a service; assertSame checks that this very instance is handed
        // to the other addon.
        Runnable service = () -> { };
        shop().provide(Runnable.class, service);
        assertSame(service, h.addon("Other").ctx.service(Runnable.class));
        // Lookup uses the exact type, so Object.class finds nothing even though the Runnable is an
        // Object.
        assertNull(h.addon("Other").ctx.service(Object.class));
        // pluginPresent asks about server plugins, and the core is itself one.
        assertTrue(shop().pluginPresent("GalveDor-Core"));
        assertFalse(shop().pluginPresent("Nope"));
        h.run("awd reload Shop");
        // Disabling the provider through a reload withdraws its service from the other addons.
        assertNull(h.addon("Other").ctx.service(Runnable.class));
    }
}
