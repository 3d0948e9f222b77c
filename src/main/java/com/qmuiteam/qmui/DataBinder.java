/*
 * Holds weak references to the controls bound to one data source. replaceBinder detaches a control
 * from the source it currently reports and appends it here. notifyBinder then calls onBindData on
 * each control whose getDataBinder still returns this source. Entries whose control has been
 * garbage collected, or that now report a different source, are dropped during notification.
 */
package com.qmuiteam.qmui;

import com.android.common.SdkLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 同一个数据源接受多个控件绑定，控件每次bindData之前需要{@link #replaceBinder(Binder)}，数据变化后{@link #notifyBinder()}。
 * 每个控件绑定前会从之前的数据源中移除。
 */
public class DataBinder {
    public interface Binder {
        DataBinder getDataBinder();

        void onBindData();
    }

    /**
     * Created lazily on the first add, so it stays null until replaceBinder is called.
     */
    private ArrayList<WeakReference<Binder>> binders;

    /**
     * The caller must make getDataBinder return this source before the next notify, or
     * notifyBinder drops the control instead of binding it. If it already returns this source, the
     * entry is removed and re-added, so it is not listed twice.
     */
    public void replaceBinder(Binder view) {
        DataBinder dataBinder = view.getDataBinder();
        if (dataBinder != null) {
            dataBinder.rmBinder(view);
        }
        SdkLog.log("binder " + view + "\n" + this);
        addBinder(view);
    }

    private void addBinder(Binder binder) {
        if (binders == null) {
            binders = new ArrayList<>();
        }
        binders.add(new WeakReference<>(binder));
    }

    private void rmBinder(Binder binder) {
        if (binders != null) {
            int idx = -1;
            int found = -1;
            for (WeakReference<Binder> weakReference : binders) {
                idx++;
                Binder binderRef = weakReference.get();

                // equals is called on the non-null argument because a cleared reference yields
                // null. Only the first match is removed.
                if (binder.equals(binderRef)) {
                    found = idx;
                    break;
                }
            }

            if (found >= 0) {
                binders.remove(found);
            }
        }
    }

    public void notifyBinder() {
        SdkLog.log("notify now " + binders + " this " + this);
        if (binders == null) {
            return;
        }

        // The loop walks a copy because entries are removed from binders while it runs, and
        // removing from the list being iterated would throw ConcurrentModificationException.
        ArrayList<WeakReference<Binder>> binderCopy = (ArrayList<WeakReference<Binder>>) binders.clone();

        for (WeakReference<Binder> weakReference : binderCopy) {
            try {
                Binder binder = weakReference.get();

                if (binder == null) {
                    binders.remove(weakReference);
                    if (SdkLog.debug()) {
                        SdkLog.log("remove binder size " + binders.size() + " data " + this);
                    }
                } else if (binder.getDataBinder() == this) {
                    SdkLog.log("bind here");
                    binder.onBindData();
                } else {
                    SdkLog.log("rm bind here");
                    rmBinder(binder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
