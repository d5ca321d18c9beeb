/*
 * Turns screen size and device mode into grid layout numbers: a poster column count and a poster
 * height in dp, each a pure static computation.
 */
package tv.lannerex.nativepilot;

public final class UiMetrics {
    private UiMetrics() {
    }

    public static int posterColumns(boolean tv, boolean landscape, int usableWidthDp, boolean showCategories) {
        if (tv) {
            int categoryRail = showCategories ? 200 : 0;
            int available = usableWidthDp - categoryRail - 40;
            // Example: a TV 1280 dp wide with categories leaves 1040 dp, which gives 5 columns;
            // the result always stays between 3 and 6.
            return Math.max(3, Math.min(6, available / 175));
        }
        if (landscape) return usableWidthDp >= 1000 ? 4 : 3;
        return 2;
    }

    public static int posterHeightDp(boolean tv, int screenHeightDp, int tileWidthDp) {
        if (!tv) return Math.max(170, Math.min(310, (int) (tileWidthDp * 1.47f)));
        int availableHeight = screenHeightDp - 192;
        int rows = 2;
        int possibleHeight = availableHeight / rows - 52;
        int heightByWidth = (int) (tileWidthDp * 1.47f);
        return Math.max(94, Math.min(heightByWidth, possibleHeight));
    }
}
