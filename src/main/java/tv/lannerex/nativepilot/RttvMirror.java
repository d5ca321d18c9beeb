package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

public final class RttvMirror {
 private RttvMirror(){}
 /**
  * Does nothing when tv is set. The cast settings intent may not exist on a device, so it falls
  * back to wireless settings, then to a message.
  */
 public static void show(Activity a){ if(DeviceProfile.from(a).tv)return; new AlertDialog.Builder(a).setTitle(R.string.mirror_title).setMessage(R.string.mirror_info).setNegativeButton(android.R.string.cancel,null).setPositiveButton(R.string.ok,(d,w)->{try{a.startActivity(new Intent("android.settings.CAST_SETTINGS"));}catch(Exception e){try{a.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));}catch(Exception ignored){new AlertDialog.Builder(a).setMessage(R.string.mirror_unavailable).setPositiveButton(R.string.ok,null).show();}}}).show(); }
}
