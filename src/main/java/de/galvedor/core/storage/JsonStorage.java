/*
 * Keeps every table in memory as a key-to-fields map, loaded once from its JSON file when the
 * table is first requested. After each change, a full-file snapshot is handed to one background
 * thread that writes it. Table methods synchronize on the table and return futures that are
 * already completed, so the work happens on the caller's thread. Tables are cached by their
 * normalized name, so repeated table calls for the same owner and name share one instance and one
 * file.
 */
package de.galvedor.core.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * JSON-Speicher fuer Setups ohne Datenbank: je Tabelle eine Datei
 * (awd_xxx.json im Datenordner). Der Tabellen-Cache wird synchronisiert
 * und auf einem Single-Thread per Write-Through gesichert, Schreibvorgaenge
 * laufen also in Reihenfolge.
 */
public final class JsonStorage implements StorageBackend {

    private final File folder;
    private final Logger log;
    /**
     * A single thread runs writes in submission order, so an older snapshot cannot overwrite a
     * newer one. The thread is a daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AWD-Json-IO");
        t.setDaemon(true);
        return t;
    });
    /**
     * Only accessed inside the synchronized table method.
     */
    private final Map<String, JsonTable> tables = new LinkedHashMap<>();

    public JsonStorage(File folder, Logger log) {
        this.folder = folder;
        this.log = log;
        folder.mkdirs();
    }

    @Override
    public String type() {
        return "json";
    }

    @Override
    public synchronized Table table(String owner, String name, String... indexedFields) {
        String base = Names.table(owner, name);
        // The file is named after Names.table, e.g. awd_core_homes.json. Construction loads the
        // file, so an unreadable file makes table throw IllegalStateException.
        return tables.computeIfAbsent(base, b -> new JsonTable(new File(folder, b + ".json")));
    }

    @Override
    public void close() {
        // shutdown accepts no new tasks but still runs queued writes; the wait is capped at 10
        // seconds.
        io.shutdown();
        try {
            io.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class JsonTable implements Table {

        private final File file;
        /**
         * Row key to field map, kept in insertion order so the written file keeps a stable row
         * order.
         */
        private final Map<String, Map<String, Object>> data = new LinkedHashMap<>();

        JsonTable(File file) {
            this.file = file;
            load();
        }

        private void load() {
            // An unreadable file is reported instead of silently starting empty.
            if (!file.exists()) {
                return; // a fresh table legitimately starts empty
            }
            try {
                JsonElement root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                // A root that is not a JSON object leaves the table empty, as does any entry below
                // that is not an object.
                if (!root.isJsonObject()) {
                    return;
                }
                for (var e : root.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonObject()) {
                        data.put(e.getKey(), Json.fromObject(e.getValue().getAsJsonObject()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is included so that Gson parse errors are wrapped and reported
                // like IO errors.
                throw new IllegalStateException(file.getName() + " konnte nicht gelesen werden: " + e.getMessage(), e);
            }
        }

        /** Call under {@code synchronized(this)}; the returned JSON is immutable. */
        private String snapshot() {
            JsonObject root = new JsonObject();
            for (var e : data.entrySet()) {
                root.add(e.getKey(), Json.toObject(e.getValue()));
            }
            return new GsonBuilder().setPrettyPrinting().create().toJson(root);
        }

        private void persist() {
            // The snapshot is taken on the caller's thread while the table lock is held. The
            // background task therefore writes a consistent state that later changes cannot alter.
            String json = snapshot();
            io.execute(() -> {
                try {
                    // Writing to a .tmp file and moving it atomically leaves the file with either
                    // the old or the new content. A failure is only logged, and the in-memory data
                    // keeps the change.
                    File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
                    Files.writeString(tmp.toPath(), json, StandardCharsets.UTF_8);
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    log.severe("JSON-Speichern fehlgeschlagen (" + file.getName() + "): " + e.getMessage());
                }
            });
        }

        @Override
        public synchronized CompletableFuture<Optional<Row>> get(String key) {
            Map<String, Object> f = data.get(key);
            return CompletableFuture.completedFuture(f == null ? Optional.empty() : Optional.of(Row.of(key, f)));
        }

        @Override
        public synchronized CompletableFuture<Void> put(Row row) {
            // The fields are copied, so later changes to the caller's map do not reach the cache.
            data.put(row.key(), new LinkedHashMap<>(row.fields()));
            persist();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public synchronized CompletableFuture<Boolean> delete(String key) {
            // The file is rewritten only if a row was actually removed.
            boolean ok = data.remove(key) != null;
            if (ok) {
                persist();
            }
            return CompletableFuture.completedFuture(ok);
        }

        @Override
        public synchronized CompletableFuture<List<Row>> find(String field, Object value) {
            // Values are compared as strings, so a stored 1L matches find("level", 1) and
            // find("level", "1"). Rows without the field are skipped, and a null value matches
            // nothing. Every call scans all rows.
            String wanted = Json.indexValue(value);
            List<Row> out = new ArrayList<>();
            for (var e : data.entrySet()) {
                Object got = e.getValue().get(field);
                if (got != null && Json.indexValue(got).equals(wanted)) {
                    out.add(Row.of(e.getKey(), e.getValue()));
                }
            }
            return CompletableFuture.completedFuture(out);
        }

        @Override
        public synchronized CompletableFuture<List<Row>> all() {
            List<Row> out = new ArrayList<>();
            for (var e : data.entrySet()) {
                out.add(Row.of(e.getKey(), e.getValue()));
            }
            return CompletableFuture.completedFuture(out);
        }

        @Override
        public synchronized CompletableFuture<Long> count() {
            return CompletableFuture.completedFuture((long) data.size());
        }
    }
}
