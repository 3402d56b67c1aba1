/*
 * Exposes the app's own permission name as a compile-time string constant.
 */
package it.mediaset.auaarcade;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.mediaset.auaarcade.permission.C2D_MESSAGE";
    }
}
