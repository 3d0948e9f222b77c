/*
 * Feeds a QMUI-built recycler view with saved picture entries and shows them in reverse list
 * order, so the last entry in the list appears first. Each view holder looks up the full
 * Banner.Entity for its entry in SavedMaster, loads a thumbnail with Glide and picks a badge. A
 * tap sends the user to drawing, a dialog or an ad, depending on the entity's flags. The collected
 * flag switches between two badge schemes and controls whether the collect tip is shown.
 * setRecyclerView must be called before notifyDataSetChanged, because the refresh goes through
 * that view.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.R;
import com.qmuiteam.qmui.DataBinder;
import com.qmuiteam.qmui.listener.ResultListener;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

public class MineAdapter implements QMUIRecyclerViewBuilder.Adapter {
    /**
     * Set by setRecyclerView; notifyDataSetChanged dereferences it, so it has to be assigned
     * first.
     */
    private RecyclerView recyclerView;

    /**
     * Shown back to front: onBindView indexes from the end of this list.
     */
    private ArrayList<Banner.Entity.SavedEntity> entities = new ArrayList<>();
    private Context context;
    private int layoutId;
    /**
     * When true, the collect tip is shown and lock, VIP or done badges apply; when false, only
     * done or the isFb flag badge can appear.
     */
    private boolean collected;

    public MineAdapter(Context context, int layoutId, boolean collected) {
        this.context = context;
        this.layoutId = layoutId;
        this.collected = collected;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Stores the caller's list reference without copying it, then posts the refresh to the view's
     * message queue. Both branches post, so the refresh never runs inside the current layout pass.
     */
    void notifyDataSetChanged(ArrayList<Banner.Entity.SavedEntity> entities) {
        this.entities = entities;
        if (recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // getAdapter() returns the RecyclerView.Adapter the builder installed, which
                    // is a separate object from this class because it does not extend
                    // RecyclerView.Adapter.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        } else {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, int position) {
        // Reverse mapping: with 5 entities, position 0 binds entities[4] and position 4 binds
        // entities[0].
        try {
            ((VH) holder).bind(position, entities.get(entities.size() - position - 1));
        }catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int i) {
        // There is only one view type, so every item inflates layoutId.
        return 0;
    }

    @Override
    public int getItemLayoutId(int i) {
        return layoutId;
    }

    @Override
    public int getItemCount() {
        // A null list, which notifyDataSetChanged can store, counts as empty.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public RecyclerView.ViewHolder createHolder(View view) {
        return new VH(view);
    }

    /**
     * The holder is registered with BinderHelper under its entity id during bind, so onBindData
     * can later redraw it from the stored pos and entity.
     */
    class VH extends RecyclerView.ViewHolder implements DataBinder.Binder {
        View view;
        int pos;
        ImageView image;
        ImageView videoView;
        ImageView collectedView;
        Banner.Entity.SavedEntity entity;

        public VH(View view) {
            super(view);
            this.view = view;
            this.image = this.view.findViewById(R.id.image);
            this.collectedView = this.view.findViewById(com.color.by.number.color.ly.number.draw.R.id.tip_collect);
            // Hidden once at construction; only the collected branch of bind ever makes it visible
            // again.
            if (!collected) {
                this.collectedView.setVisibility(View.INVISIBLE);
            }
            this.videoView = this.view.findViewById(com.color.by.number.color.ly.number.draw.R.id.tip_video);
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entities are looked up in allEntitiesMap first and in fbEntities only when
                    // missing there; bind uses the same order. A picture in neither does nothing.
                    Banner.Entity bannerEntity = SavedMaster.allEntitiesMap.get(entity.id);
                    if (bannerEntity == null) {
                        bannerEntity = SavedMaster.fbEntities.get(entity.id);
                    }
                    if (bannerEntity != null) {
                        dealEntity(bannerEntity);
                    }
                }
            });
        }

        /**
         * Checks run in this order: an unfinished drawing opens the continue dialog; VIP pictures
         * open directly for VIP users or after the VIP dialog succeeds; free pictures launch and
         * then show a full-screen ad; video pictures launch directly for VIP users, launch with a
         * video ad once unlocked, or otherwise show the unlock dialog. An entity matching none of
         * these does nothing.
         */
        private void dealEntity(Banner.Entity entity) {
            if (SavedMaster.isDrawing(entity.id)) {
                ContinueDialog.showContinue(context, entity, true, collected, false);
            } else if (entity.isVip) {
                if (SavedMaster.isVIP()) {
                    AppActivity.launch(context, entity.id, entity.origin, false);
                } else {
                    // The drawing screen opens only from onSuccess, so closing the VIP dialog
                    // without success leaves the user on this list.
                    ContinueDialog.showVip(context, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            AppActivity.launch(context, entity.id, entity.origin, false);
                        }
                    });
                }
            } else if (entity.isFree) {
                AppActivity.launch(context, entity.id, entity.origin, false);
                AdMaster.showStartColorFull();
            } else if (entity.isVideo) {
                if (SavedMaster.isVIP()) {
                    AppActivity.launch(context, entity.id, entity.origin, false);
                } else if (SavedMaster.isUnlocked(entity.id)) {
                    AppActivity.launch(context, entity.id, entity.origin, false);
                    AdMaster.showStartColorVideo();
                } else {
                    ContinueDialog.showUnlockAd(context, entity, false);
                }
            }
        }

        void bind(int pos, Banner.Entity.SavedEntity entity) {
            // Registers this holder under the entry's id so later data changes can reach it
            // through onBindData.
            BinderHelper.helper().bind(entity.id, this);
            this.entity = entity;
            this.pos = pos;

            Banner.Entity bannerEntity = SavedMaster.allEntitiesMap.get(this.entity.id);

            if (bannerEntity == null) {
                bannerEntity =  SavedMaster.fbEntities.get(this.entity.id);
            }

            String photo = null;

            // The entry's own photoUrl takes precedence over the resolved entity's preview. When
            // both are null, Glide is not called and the ImageView keeps whatever it showed
            // before.
            if (entity.photoUrl == null) {
                photo = bannerEntity == null ? null : bannerEntity.preview;
            } else {
                photo = entity.photoUrl;
            }

            if (photo != null) {
                // Glide is given the application context, so the load follows the application
                // lifecycle rather than the activity's.
                Glide.with(image.getContext().getApplicationContext()).load(photo).into(image);
            }

            if (collected) {
                // A picture already in progress counts as unlocked, just as an explicitly unlocked
                // one does.
                boolean unlocked = SavedMaster.isUnlocked(entity.id) || SavedMaster.isDrawing(entity.id);

                // Badges are chosen in priority order: video lock, VIP lock, done, none. A locked
                // video picture therefore shows the video icon even if it is complete.
                if (bannerEntity != null && bannerEntity.isVideo && !unlocked) {
                    this.videoView.setVisibility(View.VISIBLE);
                    this.videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.ic_video);
                } else if (bannerEntity != null && bannerEntity.isVip && !unlocked){
                    this.videoView.setVisibility(View.VISIBLE);
                    this.videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.icon_vip);
                } else if (SavedMaster.isComplete(entity.id)) {
                    this.videoView.setVisibility(View.VISIBLE);
                    this.videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.ic_done);
                } else {
                    videoView.setVisibility(View.INVISIBLE);
                }
                this.collectedView.setVisibility(View.VISIBLE);
            } else {
                // In the non-collected list, the done badge takes precedence over the isFb flag.
                if (SavedMaster.isComplete(entity.id)) {
                    this.videoView.setVisibility(View.VISIBLE);
                    this.videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.drawable.ic_done);
                } else {
                    if (bannerEntity != null && bannerEntity.isFb) {
                        this.videoView.setVisibility(View.VISIBLE);
                        this.videoView.setImageResource(com.color.by.number.color.ly.number.draw.R.mipmap.ic_fb_flag);
                    } else {
                        this.videoView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public void onBindData() {
            // Rebinds using the pos and entity stored by the last bind call.
            bind(pos, entity);
        }

        @Override
        public DataBinder getDataBinder() {
            // The holder has no DataBinder of its own, so it returns null.
            return null;
        }
    }
}
