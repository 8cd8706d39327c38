/* Stand-in for the Paper API (no registry serves it): who holds a permission by default. */
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE,
    OP
}
