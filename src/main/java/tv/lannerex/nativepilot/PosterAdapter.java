/*
 * Shows RttvItem posters as focusable cards in a RecyclerView. Grid mode lets cards fill the cell
 * width, while shelf mode uses a fixed card width and adds a viewing-progress label and bar. The
 * adapter keeps its own item list, filled by setItems or extended by appendItems, and a click
 * passes the item at that position to the Press callback. Sizes are stored in pixels and reapplied
 * on every bind, so setSizes also reaches existing holders.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.Holder> {
    public interface Press { void select(RttvItem item); }
    /**
     * cellW and posterH are pixels converted from dp; cellW is used only in shelf mode.
     */
    private final Activity activity; private final ArrayList<RttvItem> items=new ArrayList<>(); private final Press press; private final boolean television; private final boolean shelf; private int cellW, posterH;
    public PosterAdapter(Activity activity, boolean television, boolean shelf, int posterWidthDp, int posterHeightDp, Press press){ this.activity=activity; this.television=television; this.shelf=shelf; this.press=press; cellW=Ui.dp(activity,posterWidthDp); posterH=Ui.dp(activity,posterHeightDp); setHasStableIds(true); }
    public void setSizes(int posterWidthDp,int posterHeightDp){ cellW=Ui.dp(activity,posterWidthDp); posterH=Ui.dp(activity,posterHeightDp); notifyDataSetChanged(); }
    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen until the next call.
     */
    public void setItems(List<RttvItem> source){ items.clear(); items.addAll(source); notifyDataSetChanged(); }
    /**
     * Only the new range is announced, so existing cards keep their state and focus.
     */
    public void appendItems(List<RttvItem> source){
        if (source == null || source.isEmpty()) return;
        int start = items.size();
        items.addAll(source);
        notifyItemRangeInserted(start, source.size());
    }
    /**
     * Out-of-range positions, including the -1 an unbound holder reports, return null instead of
     * throwing.
     */
    public RttvItem get(int position){ return position>=0&&position<items.size()?items.get(position):null; }
    public int size(){ return items.size(); }
    /**
     * On shelves with progress, season and episode are added so two episodes of one series get
     * distinct ids. The mask makes the signed hash a non-negative long, e.g. -1 becomes
     * 4294967295.
     */
    @Override public long getItemId(int position){ RttvItem item=items.get(position); String key=item.type+":"+item.id; if(shelf&&item.viewingProgress!=null)key+=":"+item.viewingProgress.optString("season")+":"+item.viewingProgress.optString("episode"); return key.hashCode()&0xffffffffL; }
    /**
     * Poster height plus room for the padding, the title row and, on shelves, the progress label
     * and bar.
     */
    private int cardHeight(){ return posterH+Ui.dp(activity,shelf?73:56); }
    @Override public Holder onCreateViewHolder(ViewGroup parent,int viewType){
        LinearLayout card=new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(Ui.dp(activity,5),Ui.dp(activity,5),Ui.dp(activity,5),Ui.dp(activity,5)); card.setFocusable(true); card.setClickable(true); RttvFocusRing.apply(card); card.setLayoutParams(new RecyclerView.LayoutParams(shelf?cellW:ViewGroup.LayoutParams.MATCH_PARENT,cardHeight())); card.setBackground(Ui.background(Ui.PANEL,Ui.dp(activity,9),0xff34516b));
        ImageView image=new ImageView(activity); image.setBackgroundColor(0xff0c1a28); image.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,posterH));
        TextView title=Ui.text(activity,"",television?13:14,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(Ui.dp(activity,3),0,Ui.dp(activity,3),0); card.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(activity,shelf?35:44)));
        ProgressBar progress=null; TextView progressText=null;
        if(shelf){ progressText=Ui.text(activity,"",10,false); progressText.setSingleLine(true); progressText.setTextColor(Ui.MUTED); progressText.setPadding(Ui.dp(activity,3),0,Ui.dp(activity,3),0); card.addView(progressText,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(activity,17))); progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgress(0); progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff31516b)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(activity,4)); lp.setMargins(Ui.dp(activity,3),Ui.dp(activity,2),Ui.dp(activity,3),0); card.addView(progress,lp); }
        // Swaps the fill and border colours on focus, which gives D-pad users a visible highlight.
        card.setOnFocusChangeListener((view,hasFocus)->{ RttvFocusRing.onFocusChanged(view,hasFocus); view.setBackground(Ui.background(hasFocus?0xff24445e:Ui.PANEL,Ui.dp(activity,9),hasFocus?0xff00e0ff:0xff34516b)); });
        // The position is read at click time, not at creation, because holders are reused for
        // other items.
        Holder holder=new Holder(card,image,title,progress,progressText); card.setOnClickListener(view->{ RttvItem chosen=get(holder.getBindingAdapterPosition()); if(chosen!=null)press.select(chosen); });
        return holder;
    }
    @Override public void onBindViewHolder(Holder holder,int position){
        // Layout params are set again on every bind, so holders created before setSizes take the
        // new sizes.
        RttvItem item=items.get(position); holder.image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,posterH)); holder.card.setLayoutParams(new RecyclerView.LayoutParams(shelf?cellW:ViewGroup.LayoutParams.MATCH_PARENT,cardHeight())); holder.title.setText(item.title); holder.card.setContentDescription(item.title+", "+activity.getString(R.string.open_details));
        // Completed items show the watched text. Otherwise the label shows the percentage plus
        // whole minutes, e.g. 754 seconds adds " · 12m". Items without progress hide both views
        // with INVISIBLE, which keeps the row height so cards line up.
        if(shelf&&holder.progress!=null){ int percent=WatchProgress.percentage(item.viewingProgress); holder.progress.setProgress(percent); if(item.viewingProgress!=null){ String label=item.viewingProgress.optBoolean("completed",false)?activity.getString(R.string.progress_watched):activity.getString(R.string.progress_percent,percent); long seconds=WatchProgress.positionSeconds(item.viewingProgress); if(seconds>0&&!item.viewingProgress.optBoolean("completed",false))label+=" · "+(seconds/60)+"m"; holder.progressLabel.setText(label); holder.progress.setVisibility(View.VISIBLE); holder.progressLabel.setVisibility(View.VISIBLE); } else { holder.progress.setVisibility(View.INVISIBLE); holder.progressLabel.setVisibility(View.INVISIBLE); } }
        ImageLoader.bind(activity,holder.image,item.poster);
    }
    @Override public int getItemCount(){ return items.size(); }
    /**
     * progress and progressLabel are null outside shelf mode; onBindViewHolder checks shelf before
     * touching them.
     */
    static final class Holder extends RecyclerView.ViewHolder{ final LinearLayout card; final ImageView image; final TextView title; final ProgressBar progress; final TextView progressLabel; Holder(LinearLayout card,ImageView image,TextView title,ProgressBar progress,TextView progressLabel){ super(card); this.card=card; this.image=image; this.title=title; this.progress=progress; this.progressLabel=progressLabel; } }
}
