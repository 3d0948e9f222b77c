/*
 * Wraps one banner's picture list in a frame. It inflates local_view_layout into itself and builds
 * a recycler view with QMUI's builder, using 22-unit padding and a MainListAdapter with the
 * two-cell item layout. It then links the adapter to that recycler view, loads the banner and adds
 * the list.
 */
package org.cocos2dx.cpp.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

public class LocalView extends FrameLayout {
    public LocalView(@NonNull Context context, Banner banner) {
        super(context);
        ViewGroup viewGroup=(ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.local_view_layout,this,true);
        QMUIRecyclerViewBuilder builder=new QMUIRecyclerViewBuilder(viewGroup.getContext(), true);
        builder.setPadding(22,22,22);
        MainListAdapter adapter=new MainListAdapter(R.layout.item_double_layout_v);
        builder.setAdapter(adapter);
        RecyclerView recyclerView=builder.build();
        // This must run before notifyDataSetChanged, which refreshes through the stored recycler
        // view's adapter.
        adapter.setRecyclerView(recyclerView);
        adapter.notifyDataSetChanged(banner);
        viewGroup.addView(recyclerView);
    }
}
