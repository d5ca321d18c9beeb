/*
 * Declares an empty public final class with no members in this package.
 */
package tv.lannerex.nativepilot;

public final class WatchProgress$$ExternalSyntheticBackport0 {
}
