package it.mediaset.auaarcade;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
