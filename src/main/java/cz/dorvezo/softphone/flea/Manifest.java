/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package cz.dorvezo.softphone.flea;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cz.dorvezo.softphone.flea.permission.C2D_MESSAGE";
    }
}
