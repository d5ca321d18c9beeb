/*
 * Converts one JSON catalogue record into an immutable item with a normalised type, a numeric id
 * and display fields. It can also write that item back out as a JSON record in the same field
 * layout, so the saved favourite can later be read again by from().
 */
package tv.lannerex.nativepilot;

import org.json.JSONObject;

public final class RttvItem {
 public final String type,id,title,poster,ext,category,year,rating; public final JSONObject raw;
 public JSONObject viewingProgress;
 private RttvItem(String t,String i,String n,String p,String e,String c,String y,String r,JSONObject o){type=t;id=i;title=n;poster=p;ext=e;category=c;year=y;rating=r;raw=o;}
 /**
  * Series take their id from series_id, and everything else from stream_id, with "id" as a
  * fallback. An id that is not 1 to 15 digits rejects the record with null. The raw JSON is kept
  * for every type except movies. The extension defaults to m3u8 for live items and mp4 otherwise.
  */
 public static RttvItem from(String type,JSONObject o){String id=o.optString(type.equals("series")?"series_id":"stream_id",o.optString("id")); if(!id.matches("[0-9]{1,15}"))return null; String kind=type.equals("movies")?"movie":type.equals("series")?"series":type.equals("live")?"live":type; String n=o.optString("name",o.optString("title","Untitled")); String p=o.optString("stream_icon",o.optString("cover",o.optString("poster",""))); return new RttvItem(kind,id,n,p,o.optString("container_extension",kind.equals("live")?"m3u8":"mp4"),o.optString("category_id",""),o.optString("year",""),o.optString("rating",""),kind.equals("movie")?null:o); }
 /**
  * Both id fields are written, with the unused one left empty. Name/title and stream_icon/cover
  * are written in pairs, so from() can read the record back whichever key it checks first.
  */
 public JSONObject favorite(){JSONObject o=new JSONObject(); try{o.put("id",id);o.put("stream_id",type.equals("series")?"":id);o.put("series_id",type.equals("series")?id:"");o.put("name",title);o.put("title",title);o.put("stream_icon",poster);o.put("cover",poster);o.put("category_id",category);o.put("container_extension",ext);o.put("year",year);o.put("rating",rating);}catch(Exception ignored){}return o;}
}
