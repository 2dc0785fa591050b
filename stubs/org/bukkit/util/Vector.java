// Stand-in for the Paper API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Equals is identity here; Bukkit compares coordinates.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }

    public double length() { return Math.sqrt(dot(this)); }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }
}
