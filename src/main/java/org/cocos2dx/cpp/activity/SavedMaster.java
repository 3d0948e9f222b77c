/*
 * Keeps each picture's saved state (unlocked, collected, complete, drawing, deleted, version,
 * photo URL, timestamps) in memory and persists it to Cache as a string under "__SAVED__"+id.
 * getEntity is the common lookup path: it checks memory first, then Cache, then makes a blank
 * entry. Mutators change the entry, write it back through saveEntity, then notify BinderHelper and
 * the drawing or collected observer. Public lists and maps mirror the drawn and collected entries
 * for display. The class also persists VIP flags and the night-mode theme, which init loads, and
 * tracks pictures from the fb source through a comma-joined "fb_source" list that initFbResouce
 * restores.
 */
package org.cocos2dx.cpp.activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.client.AndroidSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.MainHandler;

public class SavedMaster {
    /**
     * Every entry getEntity has handed out, including blank ones for ids never saved. It is
     * distinct from savedEntitiesMap, which holds only entries shown as drawings.
     */
    private static HashMap<String, Banner.Entity.SavedEntity> savedEntityHashMap = new HashMap<>();
    private static boolean isVIP = false;
    private static boolean purchasedVIP = false;
    /**
     * Kept in step with savedEntitiesMap: the list gives display order, and the map answers
     * membership by id before an add.
     */
    public static ArrayList<Banner.Entity.SavedEntity> savedEntities = new ArrayList<>();
    public static HashMap<String, Banner.Entity.SavedEntity> savedEntitiesMap = new HashMap<>();
    /**
     * Kept in step with collectedEntitiesMap in the same way as the saved pair.
     */
    public static ArrayList<Banner.Entity.SavedEntity> collectedEntities = new ArrayList<>();
    public static HashMap<String, Banner.Entity.SavedEntity> collectedEntitiesMap = new HashMap<>();
    /**
     * Only clearAll touches this within the class.
     */
    public static HashMap<String,Banner.Entity> allEntitiesMap = new HashMap<>();
    /**
     * Entities rebuilt for fb pictures, keyed by id, filled by saveOriginFb and initFbResouce.
     */
    public static HashMap<String,Banner.Entity> fbEntities = new HashMap<>();

    /**
     * All these readers go through getEntity, so an unknown id gets a blank entry held in memory,
     * and the answer is that field's default.
     */
    public static boolean isUnlocked(String id) {
        return getEntity(id).isUnlocked;
    }

    public static boolean isCollected(String id) {
        return getEntity(id).isCollected;
    }

    /**
     * A NullPointerException while reading is answered as false.
     */
    public static boolean isComplete(String id) {
        try {
            return getEntity(id).isComplete;
        }catch (NullPointerException e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDrawing(String id)
    {
        return getEntity(id).isDrawing;
    }

    public static boolean isDeleted(String id){
        return getEntity(id).isDeleted;
    }

    public static int version(String id)
    {
        return getEntity(id).version;
    }

    public static void unlock(String id) {
        Banner.Entity.SavedEntity e = getEntity(id);
        e.isUnlocked = true;
        saveEntity(e);
    }

    /**
     * Marks an entry as being drawn. When its version is still 0, the entry counts as a first
     * drawing and onDrawingPicture is tracked.
     */
    public static void drawing(String id,int version,String photoUrl)
    {
        Banner.Entity.SavedEntity e = getEntity(id);
        if (e.version==0)
            onDrawingPicture();
        e.isDrawing = true;
        e.photoUrl = photoUrl;
        e.version = version;
        e.isDeleted = false;
        // Seconds rather than milliseconds, cast to int; sortSavedAndCollected compares these
        // values.
        e.drawingTime = (int)(System.currentTimeMillis() / 1000);
        BinderHelper.helper().notify(id);
        // The map check keeps a redrawn picture from appearing twice in savedEntities, and
        // observers fire only on that first add.
        if (!savedEntitiesMap.containsKey(id)) {
            savedEntitiesMap.put(id, e);
            savedEntities.add(e);
            if (drawingObserver != null)
                drawingObserver.onDataSetChanged();
            if (collectedObserver != null)
                collectedObserver.onDataSetChanged();
        }
        saveEntity(e);
    }

    /**
     * Builds a fresh entry with version 0 instead of reusing getEntity's, so a later drawing()
     * call on this id still counts as a first drawing.
     */
    public static void saveOriginFb(Banner.Entity entity)
    {
        Banner.Entity.SavedEntity e = new Banner.Entity.SavedEntity();
        e.isDrawing = true;
        e.photoUrl = entity.preview;
        e.version = 0;
        e.id = entity.id;
        e.isDeleted = false;
        e.isFb = true;
        e.drawingTime = (int)(System.currentTimeMillis() / 1000);
        // A picture saved again replaces its earlier entry in the list.
        savedEntities.remove(savedEntitiesMap.get(e.id));
        savedEntities.add(e);
        savedEntitiesMap.put(e.id,e);
        // "fb_source" holds the ids joined by commas, for example "a,b". An id is added only when
        // it is not one of them already.
        String str = Cache.cache().getString("fb_source","");
        if(str.isEmpty()){
            str+=e.id;
        }else{
            if(!("," + str + ",").contains("," + e.id + ",")){
                str+=","+e.id;
            }
        }
        Cache.cache().saveObject("fb_source",str);
        // origin is stored under its own key because initFbResouce rebuilds the entity from it, not
        // from the saved string.
        Cache.cache().saveObject("ipi"+e.id,entity.origin);
        saveEntity(e);
        if (drawingObserver != null)
            drawingObserver.onDataSetChanged();
        fbEntities.put(entity.id,entity);
    }

    /**
     * Appends to savedEntities without checking savedEntitiesMap, so it expects those ids not to
     * be loaded yet. Deleted ids stay in "fb_source" but are skipped here.
     */
    public static void initFbResouce(){
        String str = Cache.cache().getString("fb_source","");
        if(str.isEmpty()){
            return;
        }
        String[] strs = str.split(",");
        for(int i=0;i<strs.length;i++) {
            Banner.Entity.SavedEntity e = new Banner.Entity.SavedEntity();
             e.fromString(Cache.cache().getString(getKey(strs[i]), ""));
            if(e.isDeleted)
                continue;
            savedEntitiesMap.put(strs[i],e);
            savedEntityHashMap.put(strs[i],e);
            savedEntities.add(e);
            Banner.Entity entity = new Banner.Entity();
            entity.isFb = true;
            entity.id = e.id;
            entity.isNew = false;
            entity.isFree = true;
            entity.isVideo = false;
            entity.preview = e.photoUrl;
            entity.origin = Cache.cache().getString("ipi"+e.id,"");
            fbEntities.put(strs[i],entity);
        }
        if(fbEntities.size()!=0) {
            if (drawingObserver != null)
                drawingObserver.onDataSetChanged();
        }
    }

    /**
     * Does nothing for ids not in savedEntitiesMap. The deleted flag is persisted before the entry
     * is dropped from all three memory maps, so the next getEntity reloads it from Cache already
     * marked deleted. Collected state and lists are left as they are.
     */
    public static void deleteDrawing(String id){
        if (savedEntitiesMap.containsKey(id)) {
            Banner.Entity.SavedEntity e = savedEntitiesMap.get(id);
            e.isDrawing=false;
            e.isDeleted = true;
            e.isComplete = false;
            saveEntity(e);
            BinderHelper.helper().notify(id);
            savedEntities.remove(e);
            savedEntitiesMap.remove(id);
            savedEntityHashMap.remove(id);
            if (drawingObserver != null)
                drawingObserver.onDataSetChanged();
        }
    }

    public static String photoUrl(String id)
    {
        return getEntity(id).photoUrl;
    }

    /**
     * Forwards the result of Downloader.downloadList unchanged to the caller's listener.
     */
    public static void getEntities(Downloader.ListResultListener listResultListener) {
        Downloader.downloadList(new Downloader.ListResultListener() {
            @Override
            public void onSuccess(ArrayList<ArrayList<Banner>> bannerArrayList) {
                listResultListener.onSuccess(bannerArrayList);
            }

            @Override
            public void onFailure() {
                listResultListener.onFailure();
            }
        });
    }

    public static void complete(String id) {
        Banner.Entity.SavedEntity e = getEntity(id);
        e.isComplete = true;
        saveEntity(e);
    }

    /**
     * collectTime is set only when collecting. Uncollecting keeps the old value on the entry.
     */
    public static void collect(String id, boolean collect) {
        Banner.Entity.SavedEntity e = getEntity(id);
        e.isCollected = collect;
        if (collect) {
            // Collected again, it moves to the end, as its new collectTime sorts it.
            collectedEntities.remove(e);
            collectedEntities.add(e);
            collectedEntitiesMap.put(id, e);
            e.collectTime = (int)(System.currentTimeMillis()/1000);
        }
        else {
            collectedEntities.remove(e);
            collectedEntitiesMap.remove(id);
        }
        saveEntity(e);
        BinderHelper.helper().notify(id);
        if (collectedObserver != null)
            collectedObserver.onDataSetChanged();
    }

    /**
     * Finds the entry by id in the collected list itself rather than through getEntity. e is reset
     * to null on each mismatch, so it is null when no entry matches and the method returns without
     * a write. saveEntity then puts this list instance into savedEntityHashMap.
     */
    public static void deleteCollected(String id) {
        Banner.Entity.SavedEntity e = null;
        Iterator<Banner.Entity.SavedEntity> es = collectedEntities.iterator();
        while (es.hasNext()) {
            e = es.next();
            if (e.id.equals(id)) {
                break;
            } else {
                e = null;
            }
        }
        if (e == null) return;
        collectedEntities.remove(e);
        collectedEntitiesMap.remove(id);
        e.isCollected = false;
        saveEntity(e);
        BinderHelper.helper().notify(id);
        if (collectedObserver != null)
            collectedObserver.onDataSetChanged();
    }

    /**
     * Until this runs, isVIP, the purchase flag and useVIPTheme all answer false whatever is
     * stored.
     */
    public static void init() {
        isVIP = Cache.cache().getBoolean("__V_I_P__", false);
        purchasedVIP = Cache.cache().getBoolean("_PURCHASED_VIP_",false);
        vipTheme = Cache.cache().getBoolean(_USE_VIP_THEME_, false);
    }

    /**
     * Also registers the entry in memory, so an instance built outside getEntity, as in
     * saveOriginFb, becomes the one getEntity returns.
     */
    private static void saveEntity(Banner.Entity.SavedEntity entity) {
        String id = entity.id;
        savedEntityHashMap.put(id, entity);
        Cache.cache().saveObject(getKey(id), entity.toString());
    }

    /**
     * Never returns null and never writes to Cache. If parsing the stored string throws, the entry
     * is still held, with its id forced to the requested one, so later calls do not retry the
     * parse.
     */
    public static Banner.Entity.SavedEntity getEntity(String id) {
        Banner.Entity.SavedEntity res;
        if (savedEntityHashMap.containsKey(id)) {
            res = savedEntityHashMap.get(id);
        }
        else if (Cache.cache().hasObject(getKey(id))) {
            res = new Banner.Entity.SavedEntity();
            try {
                res.fromString(Cache.cache().getString(getKey(id), ""));
            } catch (Exception e) {
                res.id = id;
                e.printStackTrace();
            }
            savedEntityHashMap.put(id, res);
        }
        else {
            res = new Banner.Entity.SavedEntity();
            res.id = id;
            savedEntityHashMap.put(id, res);
        }
        return res;
    }

    @NonNull
    private static String getKey(String id) {
        return "__SAVED__"+id;
    }

    public static boolean isVIP() {
        return isVIP;
    }

    public static void setVIP(boolean VIP) {
        isVIP = VIP;
        Cache.cache().saveObject("__V_I_P__", isVIP);
    }
    public static void setPurchasedVIP(boolean vip){
        SavedMaster.purchasedVIP = vip;
        Cache.cache().saveObject("_PURCHASED_VIP_",purchasedVIP);
    }
    /**
     * Answers true once after setPurchasedVIP(true), then clears the persisted flag so the next
     * call returns false.
     */
    public static boolean showVIPSuccess(){
        if(purchasedVIP){
            setPurchasedVIP(false);
            return true;
        }
        return false;
    }
    /**
     * savedEntityHashMap is not cleared, so getEntity keeps answering from the entries already
     * held.
     */
    public static void clearAll(){
        savedEntitiesMap.clear();
        savedEntities.clear();
        allEntitiesMap.clear();
        collectedEntities.clear();
        collectedEntitiesMap.clear();
        fbEntities.clear();
    }
    /**
     * Returns null when nothing is stored for the id or the entry is deleted. Otherwise it adds
     * the entry to the collected and drawing lists its flags call for, and posts an observer
     * refresh for each set flag even when the entry was already listed.
     */
    public static Banner.Entity.SavedEntity checkSavedAndCollected(String id, String origin) {
        Banner.Entity.SavedEntity entity = SavedMaster.getEntityOrNull(id, origin);
        if (entity!=null) {
            if (entity.isCollected) {
                if (!collectedEntitiesMap.containsKey(entity.id)) {
                    collectedEntities.add(entity);
                    collectedEntitiesMap.put(entity.id,entity);
                }
                forceCollectedUpdate();
            }
            if (entity.isDrawing) {
                if (!savedEntitiesMap.containsKey(entity.id)) {
                    savedEntities.add(entity);
                    savedEntitiesMap.put(entity.id,entity);
                }
                forceDrawingUpdate();
            }
            return entity;
        }
        return null;
    }
    /**
     * Both lists sort oldest first by their int timestamps. Integer.compare avoids the overflow a
     * subtraction could hit.
     */
    public static void sortSavedAndCollected() {
        Collections.sort(savedEntities, new Comparator<Banner.Entity.SavedEntity>() {
            @Override
            public int compare(Banner.Entity.SavedEntity e1, Banner.Entity.SavedEntity e2) {
                return Integer.compare(e1.drawingTime, e2.drawingTime);
            }
        });
        Collections.sort(collectedEntities, new Comparator<Banner.Entity.SavedEntity>() {
            @Override
            public int compare(Banner.Entity.SavedEntity e1, Banner.Entity.SavedEntity e2) {
                return Integer.compare(e1.collectTime, e2.collectTime);
            }
        });
    }
    /**
     * Answers only for ids with a stored Cache object. origin is used only to build the key purged
     * for deleted entries.
     */
    public static Banner.Entity.SavedEntity getEntityOrNull(String id, String origin) {
        final String key = getKey(id);
        if (Cache.cache().hasObject(key)) {
            // getEntity also holds blank entries for ids never saved, and deleted ones: neither is
            // answered from memory.
            Banner.Entity.SavedEntity held = savedEntityHashMap.get(id);
            if (held != null && !held.isDeleted) {
                return held;
            }
            Banner.Entity.SavedEntity res = new Banner.Entity.SavedEntity();
            try {
                res.fromString(Cache.cache().getString(key, ""));
                // Deleted entries are not cached in memory. Their "<origin>_new" and
                // "<id>_svg_drawing" cache objects are purged each time the entry is looked up.
                if (res.isDeleted) {
                    Cache.cache().deleteObject(origin+"_new");
                    Cache.cache().deleteObject(res.id+"_svg_drawing");
                    return null;
                }
                savedEntityHashMap.put(id, res);
                return res;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The counter is persisted across runs, but an event is tracked only at counts 2, 5 and 10.
     * For example, a stored 2 becomes 3 and tracks nothing.
     */
    public static void onVideoAdComplete() {
        int count = Cache.cache().getInt("onVideoAdComplete", 0) + 1;
        Cache.cache().saveObject("onVideoAdComplete", count);
        if (count==2 || count==5||count==10) {
            Map<String, String> map = new HashMap<>();
            AndroidSdk.track("VideoAd_watch_"+count, map);
        }
    }
    /**
     * Tracks an event on every call, named by the new count: a stored 0 becomes 1 and sends
     * "my_pictures_1".
     */
    public static void onDrawingPicture() {
        int count = Cache.cache().getInt("onDrawingPicture", 0) + 1;
        Cache.cache().saveObject("onDrawingPicture", count);
        Map<String, String> map = new HashMap<>();
        AndroidSdk.track("my_pictures_"+count, map);
    }

    /**
     * Loaded by init and written by applyVIPTheme.
     */
    private static boolean vipTheme;
    private static final String _USE_VIP_THEME_ = "_USE_VIP_THEME_";
    public static boolean useVIPTheme() {
        return vipTheme;
    }
    /**
     * Reads the global night mode, not the stored flag, so the two can differ until applyVIPTheme
     * runs.
     */
    public static boolean isVIPThemeNow() {
        return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    }
    /**
     * The VIP theme is night mode. setDefaultNightMode applies across the process, and
     * applyDayNight updates the given activity at once. A null activity only sets the mode and
     * persists the flag.
     */
    public static void applyVIPTheme(boolean use, AppCompatActivity activity) {
        if (use) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); // VIP
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // NO VIP
        }
        useVIPTheme(use);
        if (activity!=null) {
            activity.getDelegate().applyDayNight();
        }
    }
    private static void useVIPTheme(boolean use) {
        vipTheme = use;
        Cache.cache().saveObject(_USE_VIP_THEME_, vipTheme);
    }

    public interface DataSetObserver {
        void onDataSetChanged();
    }
    /**
     * Only one observer per list: registering replaces the previous one, and passing null stops
     * callbacks.
     */
    private static DataSetObserver collectedObserver;
    public static void registerCollectedObserver(DataSetObserver observer) {
        collectedObserver = observer;
    }
    /**
     * Posts to the main thread, unlike the direct calls in collect and drawing, which run on the
     * caller's thread. The observer is read when the post runs, not when it is queued.
     */
    private static void forceCollectedUpdate() {
        MainHandler.getInstance().post(() -> {
            if (collectedObserver != null)
                collectedObserver.onDataSetChanged();
        });
    }

    /**
     * Holds the single drawing-list observer, which registerDrawingObserver replaces.
     */
    private static DataSetObserver drawingObserver;
    public static void registerDrawingObserver(DataSetObserver observer) {
        drawingObserver = observer;
    }

    /**
     * Same main-thread posting as forceCollectedUpdate, for the drawing observer.
     */
    private static void forceDrawingUpdate() {
        MainHandler.getInstance().post(() -> {
            if (drawingObserver != null)
                drawingObserver.onDataSetChanged();
        });
    }
}
