/*
 * Feeds a QMUI-built RecyclerView with a list of banners, where the first entry can be a daily
 * banner wrapping a single picture. Each view holder takes its role from its view. A bare
 * ImageView is a banner tile that opens BannerActivity, and any other layout is the daily card
 * that starts or continues colouring. Daily cards register with BinderHelper, so a later notify
 * for the picture's id rebinds them. setRecyclerView must be called before notifyDataSetChanged,
 * which reaches the adapter through the view.
 */
package org.cocos2dx.cpp.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.DataBinder;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

public class BannerAdapter implements QMUIRecyclerViewBuilder.Adapter {

    private ArrayList<Banner> banners=new ArrayList<>();

    private RecyclerView recyclerView;

    void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void notifyDataSetChanged(ArrayList<Banner> banners) {
        // The caller's list is stored, not copied, so the caller's later changes show on the next
        // bind.
        this.banners=banners;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, int position) {
        ((VH) holder).bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a daily banner only at position 0. A daily banner anywhere else gets type
        // 0.
        return (position == 0 && banners.get(position).daily) ?1:0;
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    @Override
    public RecyclerView.ViewHolder createHolder(View itemView) {
        return new VH(itemView);
    }

    @Override
    public int getItemLayoutId(int position) {
        return position == 0 ? R.layout.item_banner:R.layout.item_banner_daily;
    }

    class VH extends RecyclerView.ViewHolder implements DataBinder.Binder{
        private ImageView imageView;
        private int pos;
        public VH(View itemView) {
            super(itemView);
            // The branch is fixed when the holder is created. The click handlers read pos, which
            // bind sets, so they act on the last bound row.
            if (itemView instanceof ImageView) {
                imageView = (ImageView) itemView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerActivity.launch(v.getContext(), banners.get(pos).name);
                    }
                });
            } else {
                imageView = itemView.findViewById(R.id.image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The daily card only ever acts on the banner's first entity.
                        Banner.Entity entity = banners.get(pos).entities.get(0);
                        // A picture already in progress goes to the continue dialog before any
                        // price check.
                        if (SavedMaster.isDrawing(entity.id)) {
                            ContinueDialog.showContinue(v.getContext(), entity, false, false, false);
                        } else {
                            // Free pictures open, and then the start-colour interstitial is
                            // requested, which AdMaster can still skip.
                            if (entity.isFree) {
                                AppActivity.launch(v.getContext(), entity.id, entity.origin, false);
                                AdMaster.showStartColorFull();
                            } else if (entity.isVideo) {
                                if (SavedMaster.isVIP()) {
                                    AppActivity.launch(v.getContext(), entity.id, entity.origin, false);
                                } else if (SavedMaster.isUnlocked(entity.id)) {
                                    AppActivity.launch(v.getContext(), entity.id, entity.origin, false);
                                    AdMaster.showStartColorVideo();
                                } else {
                                    ContinueDialog.showUnlockAd(v.getContext(), entity, false);
                                }
                            }
                        }
                    }
                });
            }
        }

        void bind(int position) {
            if (banners.get(position).daily) {
                Banner.Entity entity = banners.get(position).entities.get(0);
                // Registering lets a later BinderHelper.notify(entity.id) rebind this holder
                // through onBindData. The holder follows only its latest id.
                BinderHelper.helper().bind(entity.id, this);
                if (SavedMaster.isDrawing(entity.id)) {
                    String path = SavedMaster.photoUrl(entity.id);
                    // An unfinished drawing shows its saved image when SavedMaster has a path for
                    // it, and the preview otherwise.
                    Glide.with(imageView.getContext().getApplicationContext()).load(path == null ? entity.preview : path).into(imageView);
                } else {
                    Glide.with(imageView.getContext().getApplicationContext()).load(entity.preview).into(imageView);
                }
            } else {
                Glide.with(imageView.getContext()).load(banners.get(position).preview).fitCenter().into(imageView);
            }
            // pos is set after the image load starts, and the click handlers read it to find their
            // row.
            pos = position;
        }

        @Override
        public void onBindData() {
            // Rebinds position 0, where the daily card sits.
            bind(0);
        }

        @Override
        public DataBinder getDataBinder() {
            return null;
        }
    }
}
