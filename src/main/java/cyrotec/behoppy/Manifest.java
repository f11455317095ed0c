/*
 * Holds two permission name strings as compile-time constants: one app-specific permission and the
 * platform flashlight permission.
 */
package cyrotec.behoppy;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="cyrotec.behoppy.permission.C2D_MESSAGE";
        public static final java.lang.String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
