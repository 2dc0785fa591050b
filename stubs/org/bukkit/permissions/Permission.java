// Stand-in for the Paper API: a named permission.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    /**
     * The description is ignored, whereas Paper keeps it.
     */
    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
