package de.galvedor.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Eine Tabelle aus {@link Row}s, je Schluessel eine Zeile; alle Aufrufe liefern Futures. */
public interface Table {

    CompletableFuture<Optional<Row>> get(String key);

    /** Legt die Zeile an oder ersetzt die mit demselben Schluessel. */
    CompletableFuture<Void> put(Row row);

    /** {@code true}, wenn eine Zeile entfernt wurde. */
    CompletableFuture<Boolean> delete(String key);

    /** Zeilen, deren Feld {@code field} (ein indiziertes Feld) den Wert {@code value} hat. */
    CompletableFuture<List<Row>> find(String field, Object value);

    CompletableFuture<List<Row>> all();

    CompletableFuture<Long> count();
}
