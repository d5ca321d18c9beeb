/*
 * Stores optional feature toggles in the "rttv_features" preferences and builds two dialogs. One
 * lets the user flip those toggles or open parental settings. The other presents caller-supplied
 * choices as large, multi-line buttons. After each toggle is written, the caller's refresh
 * callback runs so the screen can redraw with the new values.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class RttvExtraSettings {
 private RttvExtraSettings(){}
 /**
  * Every toggle in this class reads and writes through this one private preferences file.
  */
 static SharedPreferences prefs(Context c){ return c.getSharedPreferences("rttv_features",Context.MODE_PRIVATE); }
 public static boolean accessible(Context c){ return prefs(c).getBoolean("accessible_settings",false); }
 /**
  * The ON/OFF labels are computed once, when the dialog is built. On mobile the list has three
  * items, and on TV the picture-in-picture toggle is left out. Index 0 always flips the accessible
  * setting. Index 1 flips picture-in-picture only on mobile, and any other index opens the
  * parental screen. Each toggle reads the current value before inverting it, then calls refresh.
  */
 public static void show(Activity a,Runnable refresh){ boolean mobile=!DeviceProfile.from(a).tv; String[] items=mobile?new String[]{a.getString(R.string.accessible_settings)+": "+(accessible(a)?"ON":"OFF"),a.getString(R.string.pip_setting)+": "+(prefs(a).getBoolean("pip_enabled",false)?"ON":"OFF"),a.getString(R.string.parental_setting)}:new String[]{a.getString(R.string.accessible_settings)+": "+(accessible(a)?"ON":"OFF"),a.getString(R.string.parental_setting)}; new AlertDialog.Builder(a).setTitle(R.string.extra_features).setItems(items,(d,i)->{ if(i==0){prefs(a).edit().putBoolean("accessible_settings",!accessible(a)).apply(); refresh.run();} else if(mobile&&i==1){prefs(a).edit().putBoolean("pip_enabled",!prefs(a).getBoolean("pip_enabled",false)).apply(); refresh.run();} else RttvParental.show(a,refresh); }).setNegativeButton(R.string.close,null).show(); }
 /**
  * The dialog is created before the buttons so that each click handler can capture it. Each button
  * dismisses the dialog first and then reports its own index to onSelect, so a caller sees the
  * same index it would get from a list dialog. Heights are scaled by screen density, so a 60dp
  * minimum stays the same physical size across screens.
  */
 public static void showAccessibleSettings(Activity a,String[] labels,DialogInterface.OnClickListener onSelect){ android.widget.ScrollView scroll=new android.widget.ScrollView(a); android.widget.LinearLayout root=new android.widget.LinearLayout(a); root.setOrientation(android.widget.LinearLayout.VERTICAL); int pad=(int)(16*a.getResources().getDisplayMetrics().density); root.setPadding(pad,pad,pad,pad); scroll.addView(root); AlertDialog dialog=new AlertDialog.Builder(a).setTitle(R.string.settings).setView(scroll).setNegativeButton(R.string.close,null).create(); for(int i=0;i<labels.length;i++){int choice=i; android.widget.Button b=new android.widget.Button(a); b.setAllCaps(false); b.setText(labels[i]); b.setTextSize(18); b.setMinHeight((int)(60*a.getResources().getDisplayMetrics().density)); b.setSingleLine(false); b.setMaxLines(3); root.addView(b,new android.widget.LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); b.setOnClickListener(v->{dialog.dismiss(); onSelect.onClick(dialog,choice);}); } dialog.show(); }
}
