package de.galvedor.core.storage;

import de.galvedor.api.Storage;

/** Interne Storage-Implementierung ({@link Storage} ist die Plugin-API). */
public interface StorageBackend extends Storage, AutoCloseable {

    /** schließt die Verbindungen / Dateien. */
    @Override
    void close();
}
