/*
 * Shows a programme guide for a list of channels, 20 rows per page. For each channel, the current
 * programme text is fetched in the background and then set on the UI thread. Channels and category
 * groups arrive through static fields set before the activity starts. A range button switches
 * between a 12- and a 24-hour horizon, and a "more" button moves to the next page.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RttvGuideActivity extends Activity {
 private static ArrayList<RttvItem> supplied;
 private static JSONArray suppliedGroups;
 /**
  * This must be called before the activity starts, or onCreate finishes at once. The list is
  * copied into a new ArrayList, while the groups array is kept by reference.
  */
 public static void setChannels(ArrayList<RttvItem>items,JSONArray groups){supplied=new ArrayList<>(items);suppliedGroups=groups;}

 private ArrayList<RttvItem>channels;
 private JSONArray groups;
 private LinearLayout rows;
 private TextView heading;
 /**
  * offset is the index of the first channel on the page. hours is the EPG horizon passed to the
  * parser.
  */
 private int offset=0,hours=12;
 @Override protected void attachBaseContext(Context base){super.attachBaseContext(RttvLocaleController.wrap(base));}

 @Override public void onCreate(Bundle b){super.onCreate(b);
  DeviceProfile device=DeviceProfile.from(this);
  if(device.tv)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  // Without a supplied channel list there is nothing to show, so the activity closes immediately.
  channels=supplied;groups=suppliedGroups;if(channels==null){finish();return;}
  LinearLayout root=Ui.vertical(this);if(!device.tv)RttvMobileInsets.apply(this,root,0,0,0,0);setContentView(root);
  // "More" only ever increases offset. Once it passes the list end, render shows the empty message
  // instead of wrapping around. Toggling the range re-renders the page, which issues fresh fetches
  // for the new horizon.
  LinearLayout top=Ui.horizontal(this);Button back=Ui.button(this,getString(R.string.back));back.setOnClickListener(v->finish());top.addView(back);heading=Ui.text(this,getString(R.string.epg_title),device.tv?21:17,true);top.addView(heading,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1));Button range=Ui.button(this,getString(R.string.epg_12h));range.setOnClickListener(v->{hours=hours==12?24:12;range.setText(hours==12?R.string.epg_12h:R.string.epg_24h);render();});top.addView(range);root.addView(top);ScrollView scroll=new ScrollView(this);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));rows=Ui.vertical(this);rows.setPadding(Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,9),Ui.dp(this,12));scroll.addView(rows);Button more=Ui.button(this,getString(R.string.epg_more));more.setOnClickListener(v->{offset+=20;render();scroll.smoothScrollTo(0,0);});root.addView(more,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,50)));render();}
 /**
  * This is a linear search through the groups. If the groups are missing or have no match, the raw
  * category id is returned.
  */
 private String category(String id){if(groups==null)return id;for(int i=0;i<groups.length();i++){JSONObject o=groups.optJSONObject(i);if(o!=null&&id.equals(o.optString("category_id")))return o.optString("category_name",id);}return id;}
 /**
  * Both bounds are clamped to the list size. With 45 channels and offset 40, rows 40 to 44 are
  * shown. At offset 60, start and end are both 45, so only the empty message appears.
  */
 private void render(){rows.removeAllViews();if(channels==null)return;int start=Math.min(offset,channels.size()),end=Math.min(start+20,channels.size());if(start==end){rows.addView(Ui.text(this,getString(R.string.epg_empty),16,false));return;}
  // requested captures the horizon at the time of the request. If the user switches range before
  // the reply arrives, the result is dropped so an old horizon is not shown. Any failure, or an
  // empty parse, leaves the "unavailable" text in place.
  for(int i=start;i<end;i++){RttvItem item=channels.get(i);LinearLayout row=Ui.vertical(this);row.setBackground(Ui.background(Ui.PANEL,Ui.dp(this,8),0xFF34516B));row.setPadding(Ui.dp(this,9),Ui.dp(this,7),Ui.dp(this,9),Ui.dp(this,7));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.bottomMargin=Ui.dp(this,8);rows.addView(row,lp);TextView c=Ui.text(this,category(item.category)+"  |  "+item.title,16,true);row.addView(c);TextView programme=Ui.text(this,getString(R.string.epg_loading),14,false);row.addView(programme);final int requested=hours;RttvApi.WORK.execute(()->{String result=getString(R.string.epg_unavailable);try{RttvApi.Response r=RttvApi.shortEpg(item.id);if(r.ok()){List<RttvEpg.Entry>entries=RttvEpg.parse(r.text,requested);if(!entries.isEmpty())result=RttvEpg.display(entries,false);}}catch(Exception ignored){}String output=result;runOnUiThread(()->{if(isFinishing()||isDestroyed()||hours!=requested)return;programme.setText(output);});});}
 }
}
