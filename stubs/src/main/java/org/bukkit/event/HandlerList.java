/* Stand-in for the Paper API (no registry serves it): the registered listeners; no game events fire. */
package org.bukkit.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private static final Map<Listener, Plugin> LISTENERS = new ConcurrentHashMap<>();

    private HandlerList() {
    }

    /** Listener to owning plugin; filled by the server's registerEvents. */
    public static Map<Listener, Plugin> registered() {
        return LISTENERS;
    }

    public static void unregisterAll(Listener listener) {
        LISTENERS.remove(listener);
    }
}
