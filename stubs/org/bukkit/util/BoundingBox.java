// Stand-in for the Paper API: an axis-aligned box.
package org.bukkit.util;

import org.bukkit.Location;

/**
 * Keeps only the six corner values, with no width, center or intersection helpers of its own.
 */
public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public static BoundingBox of(Location center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public boolean contains(double x, double y, double z) {
        // Points on the maximum faces count as inside here, whereas Paper's contains leaves the
        // maximum edges out.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
