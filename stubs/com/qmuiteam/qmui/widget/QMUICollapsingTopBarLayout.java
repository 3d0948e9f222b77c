// A stand-in for the project's QMUI fork: QMUICollapsingTopBarLayout. Material's
// CollapsingToolbarLayout already has what the code calls (setTitle, setContentScrimColor,
// setStatusBarScrimColor, setScrimAnimationDuration).
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class QMUICollapsingTopBarLayout extends CollapsingToolbarLayout {

    public QMUICollapsingTopBarLayout(Context context) {
        this(context, null);
    }

    public QMUICollapsingTopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
