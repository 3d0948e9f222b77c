package org.cocos2dx.cpp.activity;

import com.qmuiteam.qmui.DataBinder;

import java.util.Map;
import java.util.WeakHashMap;

public class BinderHelper {
    private static final BinderHelper HELPER = new BinderHelper();

    /**
     * Keyed by binder, so each binder follows one id at a time. Binders are held weakly, so the
     * holders of a closed screen, and its activity, are not kept here.
     */
    private Map<DataBinder.Binder, String> map = new WeakHashMap<>();

    public static BinderHelper helper() {
        return HELPER;
    }

    public void bind(String id, DataBinder.Binder binder) {
        map.put(binder, id);
    }

    /**
     * Refreshes every binder currently bound to id.
     */
    public void notify(String id) {
        if (map.containsValue(id)) {
            for (Map.Entry<DataBinder.Binder, String> entry : map.entrySet()) {
                if (id.equals(entry.getValue())) {
                    entry.getKey().onBindData();
                }
            }
        }
    }
}
