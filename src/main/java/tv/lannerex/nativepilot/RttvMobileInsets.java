/*
 * Pads a root view so its content clears the system bars and display cutout on phones, keeping
 * caller-given minimum paddings in dp.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class RttvMobileInsets {
 private RttvMobileInsets(){} 
 /**
  * On API 30 and above, the side paddings take the larger of the base value and the inset, while
  * the top and bottom add the inset to the base. With base 0 and a 24px status bar, the top
  * padding becomes 24px. Older versions adjust only the top and bottom. requestApplyInsets
  * triggers the first pass.
  */
 public static void apply(final Activity a,View root,final int left,final int top,final int right,final int bottom){ root.setPadding(Ui.dp(a,left),Ui.dp(a,top),Ui.dp(a,right),Ui.dp(a,bottom)); root.setOnApplyWindowInsetsListener((v,insets)->{ if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(Math.max(Ui.dp(a,left),i.left),Ui.dp(a,top)+i.top,Math.max(Ui.dp(a,right),i.right),Ui.dp(a,bottom)+i.bottom);} else v.setPadding(Ui.dp(a,left),Ui.dp(a,top)+insets.getSystemWindowInsetTop(),Ui.dp(a,right),Ui.dp(a,bottom)+insets.getSystemWindowInsetBottom()); return insets; }); root.requestApplyInsets(); }
}
