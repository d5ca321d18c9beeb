/*
 * Adds a tinted icon above the label of a bottom-navigation button and resizes its text for TV or
 * phone.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

public final class RttvNavIcons {
 /**
  * Array positions are the navigation indices 0 to 4, from home to favourites.
  */
 private static final int[] ICONS={R.drawable.rttv_nav_home,R.drawable.rttv_nav_live,R.drawable.rttv_nav_movies,R.drawable.rttv_nav_series,R.drawable.rttv_nav_favorites};
 private RttvNavIcons(){}
 /**
  * An out-of-range index or a missing drawable leaves the button unchanged. mutate() keeps the
  * tint from spreading to other users of the same drawable. The active button gets the dark tint,
  * and the others get the light one.
  */
 public static void decorate(Activity a,Button button,int index,boolean tv,boolean active){ if(index<0||index>=ICONS.length)return; Drawable icon=a.getDrawable(ICONS[index]); if(icon==null)return; icon=icon.mutate(); icon.setTint(active?0xFF132437:0xFFF0F4F8); int size=Ui.dp(a,tv?17f:20f); icon.setBounds(0,0,size,size); button.setCompoundDrawables(null,icon,null,null); button.setCompoundDrawablePadding(Ui.dp(a,2f)); button.setGravity(Gravity.CENTER); button.setTextSize(tv?12f:10f); button.setAllCaps(false); }
}
