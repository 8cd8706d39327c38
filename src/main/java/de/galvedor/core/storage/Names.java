/*
 * Normalizes names for storage tables: ident lower-cases, turns hyphens into underscores and
 * accepts only a-z, 0-9 and _, 1 to 40 characters, else it throws IllegalArgumentException.
 */
package de.galvedor.core.storage;

import java.util.Locale;
import java.util.regex.Pattern;

/** Namens-Hygiene fuer die shared Tabellen/Collections. */
final class Names {

    private static final Pattern OK = Pattern.compile("[a-z0-9_]{1,40}");

    private Names() {
    }

    static String ident(String raw) {
        String s = raw.toLowerCase(Locale.ROOT).replace('-', '_');
        if (!OK.matcher(s).matches()) {
            throw new IllegalArgumentException("Ungueltiger Name: " + raw);
        }
        return s;
    }

    /** Tabellen-/Collection-Basisname fuer eine awd_<owner>_<name>-Tabelle. */
    static String table(String owner, String name) {
        String o = ident(owner);
        // For example, owner "AWD-Core" becomes "awd_core", then "core"; with name "Homes" the
        // result is "awd_core_homes", not "awd_awd_core_homes". The length limit applies to each
        // part separately.
        if (o.startsWith("awd_")) {
            o = o.substring(4);
        }
        return "awd_" + o + "_" + ident(name);
    }
}
