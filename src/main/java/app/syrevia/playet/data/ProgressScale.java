/*
 * Holds the fixed multiplier applied to scrobble percents before they are carried as longs.
 */
package app.syrevia.playet.data;

/**
 * Scrobble percents travel as longs holding percent × factor, so 42.5% is 4250.
 */
public final class ProgressScale {
    public static final int factor = 100;
}
