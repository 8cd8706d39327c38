package de.galvedor.core;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test's server folder and harness, stopped after each test. */
abstract class WithServer {
    @TempDir
    File dir;
    Harness h;

    @AfterEach
    void end() {
        if (h != null) h.close();
    }
}
