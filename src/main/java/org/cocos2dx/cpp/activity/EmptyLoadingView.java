package org.cocos2dx.cpp.activity;

import android.content.Context;

import com.qmuiteam.qmui.widget.QMUIEmptyView;

/**
 * The home list's loading view: a QMUIEmptyView, whose show(true) spins and hide() takes it away.
 */
public class EmptyLoadingView extends QMUIEmptyView {
    public EmptyLoadingView(Context context) {
        super(context);
    }
}
