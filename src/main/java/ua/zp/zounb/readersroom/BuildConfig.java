package ua.zp.zounb.readersroom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
