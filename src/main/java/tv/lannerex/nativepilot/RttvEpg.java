package tv.lannerex.nativepilot;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RttvEpg {
 public static final class Entry { public final String title; public final long startMs, endMs; Entry(String t,long s,long e){title=t;startMs=s;endMs=e;} }
 private RttvEpg(){}
 private static String decode(String v){ if(v==null)return""; if(v.length()<8||!v.matches("[A-Za-z0-9+/=]+")||v.length()%4!=0)return v; try{String out=new String(Base64.decode(v,Base64.DEFAULT),StandardCharsets.UTF_8); return out.trim().isEmpty()||out.indexOf(0xfffd)>=0||out.contains("\u0000")?v:out;}catch(Exception ignored){return v;}}
 private static long time(JSONObject o,String num,String text){ long n=o.optLong(num,0); if(n>0)return n<100000000000L?n*1000L:n; String s=o.optString(text,""); for(String p:new String[]{"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd'T'HH:mm:ssXXX"}){try{SimpleDateFormat f=new SimpleDateFormat(p,Locale.US);f.setLenient(false);return f.parse(s).getTime();}catch(Exception ignored){}} return 0; }
 public static ArrayList<Entry> parse(String body,long horizonHours){ ArrayList<Entry>out=new ArrayList<>(); try{Object v=new JSONTokener(body).nextValue(); JSONArray a=null; if(v instanceof JSONArray)a=(JSONArray)v; else if(v instanceof JSONObject){JSONObject root=(JSONObject)v; a=root.optJSONArray("epg_listings"); if(a==null)a=root.optJSONArray("listings"); if(a==null)a=root.optJSONArray("epg"); if(a==null&&root.optJSONObject("data")!=null)a=root.optJSONObject("data").optJSONArray("epg_listings");} if(a==null)return out; long now=System.currentTimeMillis(),limit=horizonHours*3600000L+now; for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o==null)continue; long s=time(o,"start_timestamp","start"),e=time(o,"stop_timestamp","end"); if(e==0)e=time(o,"end_timestamp","end"); if(s>0&&e>now&&s<limit&&e>s){String t=decode(o.optString("title",o.optString("name",""))).trim(); if(!t.isEmpty())out.add(new Entry(t,s,e));}} Collections.sort(out,(x,y)->Long.compare(x.startMs,y.startMs));}catch(Exception ignored){} return out; }
 public static String display(List<Entry>entries,boolean tv){ SimpleDateFormat f=new SimpleDateFormat("HH:mm",Locale.getDefault()); StringBuilder b=new StringBuilder(); for(Entry e:entries){if(b.length()>0)b.append(tv?"\n":"   |   ");b.append(f.format(new Date(e.startMs))).append("\u2013").append(f.format(new Date(e.endMs))).append("  ").append(e.title);} return b.toString(); }
}
