/*
 * Stores the user's language choice and applies it to activity contexts. The stored choice and the
 * device language are reduced to one language code, and wrap() builds a context configured with
 * that locale. The picker saves a new choice and recreates the activity so wrap() runs again.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class RttvLocaleController {
 private static final String PREFS="rttv_native_language",KEY="language";
 private RttvLocaleController(){}
 /**
  * A missing or unrecognised stored value falls back to "auto", so later steps only ever see the
  * four known codes.
  */
 public static String selected(Context c){String v=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString(KEY,"auto"); return v!=null&&v.matches("auto|pt|en|es")?v:"auto";}
 /**
  * On API 24 and above, the first entry of the locale list is used. Older versions, or an empty
  * list, use the single legacy locale.
  */
 private static Locale deviceLanguage(Context c){Configuration cfg=c.getResources().getConfiguration();return Build.VERSION.SDK_INT>=24&&!cfg.getLocales().isEmpty()?cfg.getLocales().get(0):cfg.locale;}
 public static String resolved(Context c){return LocalePolicy.resolve(selected(c),deviceLanguage(c).getLanguage());}
 /**
  * The current configuration is copied before the locale is changed, so the base context's
  * configuration stays as it was. It is meant to be called from attachBaseContext.
  */
 public static Context wrap(Context base){String language=resolved(base); Locale locale=new Locale(language); Configuration cfg=new Configuration(base.getResources().getConfiguration()); cfg.setLocale(locale); if(Build.VERSION.SDK_INT>=24)cfg.setLocales(new LocaleList(locale)); return base.createConfigurationContext(cfg);}
 /**
  * The checked row defaults to 0 ("Auto") if no code matches. recreate() is needed because the
  * locale is applied only when the activity context is attached.
  */
 public static void showPicker(Activity a){String[]labels={"Auto","Português","English","Español"},codes={"auto","pt","en","es"}; int checked=0; for(int i=0;i<codes.length;i++)if(codes[i].equals(selected(a)))checked=i; new AlertDialog.Builder(a).setTitle(R.string.language).setSingleChoiceItems(labels,checked,(d,which)->{a.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString(KEY,codes[which]).apply();d.dismiss();a.recreate();}).setNegativeButton(R.string.cancel,null).show();}
}
