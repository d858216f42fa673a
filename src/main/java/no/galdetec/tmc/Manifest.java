/*
 * Exposes the app's custom permission name as a string constant for code that checks or requests
 * it.
 */
package no.galdetec.tmc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="no.galdetec.tmc.permission.C2D_MESSAGE";
    }
}
