/*
 * Feeds a QMUI-built recycler view with a banner's entities packed two per row: row n shows entity
 * 2n in its top cell and entity 2n+1 in its bottom cell, and the bottom cell is hidden when that
 * entity doesn't exist. Each cell shows per-picture state from SavedMaster (drawing, unlocked,
 * complete, collected) through badge icons and a Glide-loaded preview. Taps open the editor or a
 * continue, VIP or ad-unlock dialog depending on that state and on the entity's flags.
 * setRecyclerView must be called before notifyDataSetChanged, which swaps in the banner's list and
 * refreshes through the recycler view's own adapter.
 */
package org.cocos2dx.cpp.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.client.AndroidSdk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.facebook.R;
import com.qmuiteam.qmui.DataBinder;
import com.qmuiteam.qmui.listener.ResultListener;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.utils.Cache;

public class MainListAdapter implements QMUIRecyclerViewBuilder.Adapter{
    /**
     * Starts empty so the row count is 0 until a banner arrives; it is then replaced by a
     * reference to banner.entities.
     */
    private ArrayList<Banner.Entity> entities=new ArrayList<>();
    private RecyclerView recyclerView;
    private int layoutId=-1;
    private Banner banner;
    public MainListAdapter(int layout){
        layoutId=layout;
    }
    public void setRecyclerView(RecyclerView rv){
        recyclerView=rv;
    }
    /**
     * The banner is kept because Cell.bind reads banner.isFree. getAdapter() must be non-null,
     * which means the recycler view must already have its adapter.
     */
    void notifyDataSetChanged(Banner b){
        banner=b;
        entities=banner.entities;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, int position) {
            ((VH)holder).bind(position);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return layoutId;
    }

    @Override
    public int getItemCount() {
        // Gives the ceiling of size/2: 5 entities give 2+1 = 3 rows, 4 give 2 rows, and 0 give 0.
        int theSize=entities.size();
        if(theSize%2==0){
            return theSize/2;
        }else {
            return theSize/2+1;
        }
    }

    @Override
    public RecyclerView.ViewHolder createHolder(View itemView) {
        return new VH(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every row uses the same layoutId.
        return 0;
    }

    class VH extends RecyclerView.ViewHolder{
        Cell top,bottom;
        public VH(View itemView) {
            super(itemView);
            top=new Cell(itemView.findViewById(R.id.top));
            bottom=new Cell(itemView.findViewById(R.id.bottom));
        }
        /**
         * The top index is always valid because position < ceil(size/2) means 2*position < size.
         * Example: with size 5 and row 2, top shows entity 4, and bottom index 5 is not below 5,
         * so bottom is hidden.
         */
        void bind(int position){
            top.bind(position,entities.get(position*2));
            if((position*2+1)>=(entities.size())){
                bottom.disable();
            }else {
                // Re-enabling is needed because a recycled holder may have been hidden as the last
                // row of an odd-sized list.
                bottom.enable();
                // Both cells are given the row position, not the entity index.
                bottom.bind(position,entities.get(position*2+1));
            }
        }
        /**
         * Holds one half of a row. Its click listeners read the entity field, which bind sets, and
         * onBindData re-runs bind with the stored pos and entity.
         */
        class Cell implements DataBinder.Binder{
            ImageView iv,newView,videoView,collectedView;
            View v;
            Banner.Entity entity;
            int pos;
            public Cell(View itemView){
                v=itemView;
                iv=itemView.findViewById(R.id.image);
                newView=itemView.findViewById(com.color.by.number.color.ly.number.draw.R.id.tip_new);
                videoView=itemView.findViewById(com.color.by.number.color.ly.number.draw.R.id.tip_video);
                collectedView=itemView.findViewById(com.color.by.number.color.ly.number.draw.R.id.tip_collect);
                // Taps are checked in a fixed order. A picture already being drawn gets the
                // continue dialog whatever its flags. Otherwise a VIP entity, then a free one,
                // then a video one is handled. An entity matching none of these does nothing.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(SavedMaster.isDrawing(entity.id)){
                           ContinueDialog.showContinue(view.getContext(),entity,false,false,false);
                        }else if(entity.isVip){
                            // VIP users open the picture directly; everyone else gets the purchase
                            // dialog first.
                            if((SavedMaster.isVIP())){
                                AppActivity.launch(view.getContext(),entity.id,entity.origin,false);
                            }else {
                                ContinueDialog.showVip(view.getContext(), new ResultListener() {
                                    @Override
                                    public void onSuccess() {
                                        Activity activity= MyApplication.getActivity();
                                        // After a successful purchase it opens the picture, tracks
                                        // the event and applies the VIP theme to the current
                                        // activity. A failing cast or theme call is caught and
                                        // printed.
                                        AppActivity.launch(iv.getContext(),entity.id,entity.origin,false);
                                        AndroidSdk.track("vip_paid_homepage");
                                        try {
                                            SavedMaster.applyVIPTheme(true,(AppCompatActivity) activity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFails() {
                                        // A failure falls through to onCancel, so in both cases
                                        // the video unlock is offered when the remote
                                        // "video_unlock_vip" flag is true.
                                        super.onFails();
                                        onCancel();
                                    }

                                    @Override
                                    public void onCancel() {
                                        super.onCancel();
                                            if(AndroidSdk.getRemoteConfigBoolean("video_unlock_vip")){
                                                ContinueDialog.showUnlockAd(view.getContext(),entity,true);
                                            }

                                    }
                                });
                            }
                        }else if(entity.isFree){
                            // Free pictures open at once, and a full-screen ad is also shown.
                            AppActivity.launch(view.getContext(),entity.id,entity.origin,false);
                            AdMaster.showStartColorFull();
                        }else if(entity.isVideo){
                            // For video pictures, VIP users open without an ad, unlocked pictures
                            // open with a video ad, and the rest get the unlock dialog.
                            if(SavedMaster.isVIP()){
                                AppActivity.launch(view.getContext(),entity.id,entity.origin,false);
                            }else if(SavedMaster.isUnlocked(entity.id)){
                                AppActivity.launch(view.getContext(),entity.id,entity.origin,false);
                                AdMaster.showStartColorVideo();
                            }else {
                                ContinueDialog.showUnlockAd(view.getContext(),entity,false);
                            }
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Collection can be toggled only for entities that aren't searchable or
                        // that are being drawn. Returning true in every case consumes the long
                        // press, so no tap follows it.
                        boolean canLongClick=!entity.isSearchable||(SavedMaster.isDrawing(entity.id));
                        if(canLongClick){
                            if(SavedMaster.isCollected(entity.id)){
                                SavedMaster.collect(entity.id,false);
                                Toast.makeText(view.getContext(),view.getContext().getResources().getString(com.color.by.number.color.ly.number.draw.R.string.tip_collect_removed),Toast.LENGTH_SHORT).show();
                            }else {
                                SavedMaster.collect(entity.id,true);
                                Toast.makeText(view.getContext(),view.getContext().getResources().getString(com.color.by.number.color.ly.number.draw.R.string.tip_collected),Toast.LENGTH_SHORT).show();
                            }
                            // Rebinds so the collected badge reflects the toggle straight away.
                            bind(pos,entity);
                        }
                        return true;
                    }
                });
            }
            void bind(int pos,Banner.Entity entity){
                BinderHelper.helper().bind(entity.id,this);
                this.entity=entity;
                this.pos=pos;
                // Preview choice: a picture being drawn shows its saved photo, or the entity
                // preview when no photo URL exists. Otherwise a free banner shows the preview.
                // Glide is only called on the main thread.
                if(SavedMaster.isDrawing(entity.id)){
                    String url=SavedMaster.photoUrl(entity.id);
                    if(Util.isOnMainThread()){
                        Glide.with(MyApplication._instance).load((url==null)?entity.preview:url).into(iv);
                    }
                }else if(banner.isFree){
                    if(Util.isOnMainThread()){
                        Glide.with(MyApplication._instance).load(entity.preview).into(iv);
                    }
                }else if(Util.isOnMainThread()){
                    // A picture not started in a banner that isn't free shows no preview, and not
                    // the one a recycled cell last loaded either.
                    Glide.with(MyApplication._instance).clear(iv);
                }

                // The original is only asked to be cached when Cache doesn't already report it as
                // loading, so repeated binds don't restart it.
                if(!Cache.cache().isLoading(entity.origin))
                    Cache.cache().cacheUrl(entity.origin,false);

                // Badge priority is video lock, then VIP lock, then done, then none, and being
                // unlocked or drawn hides both locks. Example: a VIP entity that is complete but
                // never unlocked shows the VIP icon, not the done icon.
                boolean hasUnlocked=SavedMaster.isUnlocked(entity.id)||SavedMaster.isDrawing(entity.id);
                if(entity.isVideo&&!hasUnlocked){
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.ic_video);
                }else if(entity.isVip&&!hasUnlocked){
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.icon_vip);
                }else if(SavedMaster.isComplete(entity.id)){
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.ic_done);
                }else
                    videoView.setVisibility(View.INVISIBLE);
                if(entity.isNew){
                    newView.setVisibility(View.VISIBLE);
                }else {
                    newView.setVisibility(View.INVISIBLE);
                }
                if(SavedMaster.isCollected(entity.id)){
                    collectedView.setVisibility(View.VISIBLE);
                }else {
                    collectedView.setVisibility(View.INVISIBLE);
                }
            }
            /**
             * INVISIBLE rather than GONE keeps the empty cell's space, so the row layout doesn't
             * shift.
             */
            void disable(){
                v.setVisibility(View.INVISIBLE);
            }
            void enable(){
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBindData() {
                bind(pos,entity);
            }

            @Override
            public DataBinder getDataBinder() {
                return null;
            }
        }
    }

}
