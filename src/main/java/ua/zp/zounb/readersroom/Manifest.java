/*
 * Holds the app's custom permission names as constants, each prefixed with the app's package name.
 */
package ua.zp.zounb.readersroom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ua.zp.zounb.readersroom.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ua.zp.zounb.readersroom.permission.MAPS_RECEIVE";
    }
}
