/*
 * Validates epoch timestamps and decides, in UTC, when a subscription expiry enters a warning
 * period and when it counts as expired. parseEpochMillis produces the expiry values that the other
 * two checks read.
 */
package tv.lannerex.nativepilot;

import java.util.Calendar;
import java.util.TimeZone;

public final class RttvExpiryMath {
 private RttvExpiryMath(){}
 /**
  * Accepts 9 to 12 digits as seconds and scales them by 1000, while 13 digits are taken as
  * milliseconds. For example, "1700000000" becomes 1700000000000, which falls inside the accepted
  * range. Anything else, including non-digits, returns 0.
  */
 public static long parseEpochMillis(String raw){ if(raw==null||!raw.matches("[0-9]{9,13}"))return 0; try{long v=Long.parseLong(raw); if(raw.length()<13)v*=1000L; return v>=1_262_304_000_000L&&v<=4_102_444_800_000L?v:0;}catch(Exception ignored){return 0;} }
 private static Calendar utcDay(long ms){Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC"));c.setTimeInMillis(ms);c.set(Calendar.HOUR_OF_DAY,0);c.set(Calendar.MINUTE,0);c.set(Calendar.SECOND,0);c.set(Calendar.MILLISECOND,0);return c;}
 /**
  * The window opens at UTC midnight five days before the expiry's UTC day. For an expiry at 15:00
  * UTC, that is about 5.6 days ahead. The window closes once now reaches the expiry.
  */
 public static boolean warningWindow(long expiry,long now){ if(expiry<=0||now>=expiry)return false; Calendar start=utcDay(expiry);start.add(Calendar.DAY_OF_MONTH,-5); return now>=start.getTimeInMillis(); }
 public static boolean expired(long expiry,long server,boolean trustedServer,boolean providerRejected){ return providerRejected||(expiry>0&&trustedServer&&server>=expiry); }
}
