/*
 * Gives a view a visible focus treatment for remote or keyboard navigation. A foreground ring is
 * drawn while the view is focused or selected, and on focus the view is scaled up and raised.
 * Parents must stop clipping their children so the enlarged view can draw past its bounds.
 */
package tv.lannerex.nativepilot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

public final class RttvFocusRing {
 private RttvFocusRing(){}
 private static int dp(Context c,int v){return Math.max(1,Math.round(v*c.getResources().getDisplayMetrics().density));}
 /**
  * A StateListDrawable picks the first state that matches. The empty-state transparent drawable
  * must therefore stay last, or it would hide the ring. dp() never returns less than 1 pixel, so
  * the 3dp stroke stays visible on low-density screens.
  */
 public static void apply(View v){Context c=v.getContext();GradientDrawable ring=new GradientDrawable();ring.setColor(Color.TRANSPARENT);ring.setCornerRadius(dp(c,12));ring.setStroke(dp(c,3),Color.rgb(0,224,255));StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_focused},ring);states.addState(new int[]{android.R.attr.state_selected},ring);states.addState(new int[]{},new ColorDrawable(Color.TRANSPARENT));v.setForeground(states);v.setFocusable(true);v.setClickable(true);}
 /**
  * Setting selected along with the focus lets the selected state in apply() show the ring as well.
  */
 public static void onFocusChanged(View v,boolean focused){float s=focused?1.075f:1f;v.setScaleX(s);v.setScaleY(s);v.setElevation(focused?dp(v.getContext(),12):0);v.setSelected(focused);}
 /**
  * Without this, a child scaled by 7.5% and its elevation shadow would be cut off at the parent's
  * edges.
  */
 public static void allowFocusToDraw(ViewGroup group){group.setClipChildren(false);group.setClipToPadding(false);} 
}
