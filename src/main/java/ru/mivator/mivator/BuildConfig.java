package ru.mivator.mivator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
