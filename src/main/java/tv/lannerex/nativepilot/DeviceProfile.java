package tv.lannerex.nativepilot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * The screen the app runs on, read once from the configuration: television (UI mode television or
 * a leanback device), orientation, tablet and size in dp.
 */
public final class DeviceProfile {
    public final boolean tv, landscape, tablet;
    public final int widthDp, heightDp;

    private DeviceProfile(boolean tv, boolean landscape, boolean tablet, int widthDp, int heightDp) {
        this.tv = tv; this.landscape = landscape; this.tablet = tablet; this.widthDp = widthDp; this.heightDp = heightDp;
    }

    public static DeviceProfile from(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        boolean tv = (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        return new DeviceProfile(tv, cfg.orientation == Configuration.ORIENTATION_LANDSCAPE,
                cfg.smallestScreenWidthDp >= 600, cfg.screenWidthDp, cfg.screenHeightDp);
    }

    public String label(Context context) {
        return context.getString(tv ? R.string.device_tv : tablet ? R.string.device_tablet : R.string.device_phone);
    }

    /**
     * tvLayout is the layout asked for, not the device: favourites pass false to get the phone's
     * column count. The TV layout shows the category rail.
     */
    public int posterColumns(boolean tvLayout) {
        return UiMetrics.posterColumns(tvLayout, landscape, widthDp, tvLayout);
    }
}
