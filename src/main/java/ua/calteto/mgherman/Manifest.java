/*
 * Exposes one permission name string as a constant nested under Manifest.permission.
 */
package ua.calteto.mgherman;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ua.calteto.mgherman.permission.C2D_MESSAGE";
    }
}
