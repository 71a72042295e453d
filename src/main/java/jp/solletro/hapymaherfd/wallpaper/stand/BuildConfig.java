package jp.solletro.hapymaherfd.wallpaper.stand;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
