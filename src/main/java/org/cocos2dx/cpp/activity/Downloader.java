/*
 * Fetches the coloring catalog JSON through Cache, parses it on a worker thread into five groups
 * of banners, and hands the result to listeners through the main handler. downloadList is the
 * entry point. It answers at once when a result already exists, and it queues callers while a
 * parse runs. If a cached copy exists, it parses that copy right away and checks the version
 * endpoint to refresh the cache in the background; if not, it fetches first and then parses. LOCK
 * guards loaded, loading and pendingListeners, which parseInBackground and the failure path of
 * requestList release. Before each list fetch, the previous response is set aside so parse can
 * flag entries that were not in it.
 */
package org.cocos2dx.cpp.activity;

import com.android.client.AndroidSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.MainHandler;
import org.cocos2dx.cpp.utils.TimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    /**
     * List, notice and version endpoints; the URL strings also serve as the Cache keys under which
     * their responses are read back.
     */
    public static final String URL = "http://colorapi.example/Api/getHappyColorData";
    public static final String NOTICE_URL = "http://colorapi.example/Api/nodraw_notice";
    public static final String VERSION_URL = "http://colorapi.example/Api/getHappyColorVersion";
    /**
     * Guards loaded, loading and pendingListeners, which are read and written from downloadList,
     * the failure callback of requestList and the main-thread posts of parseInBackground.
     */
    public static final Object LOCK = new Object();
    /**
     * Seconds in a day, compared against second-based timestamps in dailyPicture and parse.
     */
    private final static int ONE_DAY = 86400;
    private static final String UPDATE_TIME = "*update_time*";
    /**
     * Result of the latest parse, assigned on the worker thread in parseInBackground and handed
     * out by downloadList once loaded is true.
     */
    private static ArrayList<ArrayList<Banner>> entities = new ArrayList<>();
    /**
     * Set by parseInBackground whether parsing succeeded or not; from then on downloadList answers
     * from entities without any network call, and nothing in this class sets it back to false.
     */
    public static boolean loaded;
    /**
     * Callers that arrived while a parse or first fetch was running; every one is answered with
     * the same outcome, and the list is then cleared.
     */
    private static LinkedList<ListResultListener> pendingListeners = new LinkedList<>();
    public static boolean loading;

    /**
     * Stores 02:00 of the current day, not the fetch moment. For example, a fetch at 15:00 records
     * 02:00 that day, so parse treats the data as fresh until 02:00 the next day.
     */
    public static void saveUpdateTime() {
        Cache.cache().saveObject(UPDATE_TIME, getTimeStamp(2));
    }

    public static int getUpdateTime() {
        return Cache.cache().getInt(UPDATE_TIME, 0);
    }

    /**
     * Copies the cached list text to the key URL + "old" before a new fetch overwrites it, so
     * parse can compare against it; a missing or empty cache leaves the previous snapshot in
     * place.
     */
    public static void saveOldData() {
        String text = Cache.cache().readText(URL, false, false);
        if (text != null && text.length() > 0) {
            Cache.cache().cache(URL + "old", text.getBytes(), false);
        }
    }

    public static String getOldData() {
        return Cache.cache().readText(URL + "old", false, false);
    }

    // Seconds timestamp of today at the given hour.
    private static int getTimeStamp(int hour) {
        // Fields below the second are not reset; the division by 1000 drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * Loads a single picture by id and reports it through the activity held by the weak reference,
     * so no callback is made once that activity has been collected.
     */
    public static void downSourceById(String id, final WeakReference<MainActivity> resultListener) {
        // Swaps the list endpoint's method segment for the single-item one and appends the id.
        final String url = URL.replace("getHappyColorData", "happColorInf?id=") + id;

        Cache.cache().requestUrl(1010, url, false, new Cache.CacheCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                downloadListener listener = resultListener.get();
                if (listener != null) {
                    String text = Cache.cache().readText(url, false, false);
                    Banner.Entity entity = null;
                    try {
                        // Only the "data" object is used; a parse error reports fail() and skips
                        // success().
                        JSONObject jsonObject = new JSONObject(text).optJSONObject("data");
                        entity = new Banner.Entity(false, jsonObject);
                        entity.isFb = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.fail();
                        return;
                    }
                    listener.success(entity);
                }
            }

            @Override
            public void onFailure(int requestCode) {
                downloadListener listener = resultListener.get();
                if (listener != null) {
                    listener.fail();
                }
            }
        });
    }

    /**
     * Answers with the cached result if loaded, queues the listener if a load is running, or else
     * starts loading. Holding LOCK throughout makes the checks of loaded and loading and the
     * setting of loading atomic with respect to the release blocks.
     */
    public static void downloadList(final ListResultListener listener) {
        synchronized (LOCK) {
            if (loaded) {
                // Loaded but empty means the last parse failed, so every later call gets onFailure
                // directly.
                if (entities != null && entities.size() > 0) {
                    listener.onSuccess(entities);
                    return;
                }
                listener.onFailure();
                return;
            }
            if (loading) {
                pendingListeners.add(listener);
                return;
            }
            // Set before any request starts, so callers arriving before the result is released are
            // queued instead of starting a second load.
            loading = true;
            if (Cache.cache().has(Downloader.URL, false)) {
                // The caller receives the older cached data now, without waiting for the network.
                parseInBackground(listener);
                downloadVersion(new VersionResultListener() {
                    @Override
                    public void onSuccess(final int version) {
                        // Refresh the cached list when the server version is newer than the last fetched one
                        int oldVersion = Cache.cache().getInt(VERSION_URL + "_OLD_", 0);
                        // A stored value of 0 on the first run means any positive server version
                        // triggers a refresh.
                        if (oldVersion < version) {
                            // With parse false, the refresh only rewrites the cache and the update
                            // time; the result already handed out is not rebuilt.
                            Downloader.requestList(new ListResultListener() {
                                @Override
                                public void onSuccess(ArrayList<ArrayList<Banner>> list) {
                                    // The version is remembered only after a successful fetch, so
                                    // a failed refresh is retried on the next version check.
                                    Cache.cache().saveObject(VERSION_URL + "_OLD_", version);
                                }

                                @Override
                                public void onFailure() {

                                }
                            }, false);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // If the version is unknown, refresh anyway. The null listener makes
                        // success a no-op beyond saving the update time, and fail(null) does
                        // nothing.
                        Downloader.requestList(null, false);
                    }
                });
            } else {
                // Nothing cached, so the caller waits for the network; parse true routes the
                // result through parseInBackground, which also releases the queued listeners.
                Downloader.requestList(listener, true);
            }
        }
    }

    /**
     * Reads "origin", "preview" and "time" from the notice response; getString and getInt throw
     * when a key is missing, so that case ends in fail() rather than in defaults.
     */
    public static void downloadNotice(final NoticeResultListener listener) {
        Cache.cache().cacheUrl(1003, NOTICE_URL, false, new Cache.CacheCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                String text = Cache.cache().readText(NOTICE_URL, false, false);
                try {
                    JSONObject json = new JSONObject(text);
                    final String origin = json.getString("origin");
                    final String preview = json.getString("preview");
                    final int time = json.getInt("time");
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(origin, preview, time);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail(listener);
                }
            }

            @Override
            public void onFailure(int requestCode) {
                fail(listener);
            }
        });
    }

    /**
     * optInt yields 0 when "version" is missing, so that case reaches onSuccess(0) rather than
     * failure.
     */
    public static void downloadVersion(final VersionResultListener listener) {
        Cache.cache().requestUrl(1002, VERSION_URL, false, new Cache.CacheCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                String text = Cache.cache().readText(VERSION_URL, false, false);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    final int version = jsonObject.optInt("version");
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(version);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail(listener);
                }
            }

            @Override
            public void onFailure(int requestCode) {
                fail(listener);
            }
        });
    }

    private static void requestList(final ListResultListener listener, final boolean parse) {
        // Snapshot taken before the request, so URL + "old" holds the response that the coming
        // fetch replaces.
        saveOldData();
        Cache.cache().requestUrl(1001, Downloader.URL, false, new Cache.CacheCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                // Every successful list fetch moves the freshness window used by parse.
                Downloader.saveUpdateTime();
                if (listener != null) {
                    if (parse) {
                        Downloader.parseInBackground(listener);
                    } else {
                        // Callers with parse false receive null instead of lists and use it only
                        // as a completion signal.
                        listener.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(int requestCode) {
                if (parse) {
                    // Nothing was cached to parse: later requests may try again, and those
                    // queued meanwhile fail with this one.
                    synchronized (LOCK) {
                        loading = false;
                        for (ListResultListener pendingListener : pendingListeners) {
                            fail(pendingListener);
                        }
                        pendingListeners.clear();
                    }
                }
                // The direct listener is failed after the queued ones; a null listener is ignored
                // by fail().
                fail(listener);

            }
        });
    }

    /**
     * Besides building the list, it registers every entity in SavedMaster.allEntitiesMap keyed by
     * id, so a repeated id keeps the last entity seen. A null array gives an empty list.
     */
    private static ArrayList<Banner> parseBanners(JSONArray array) {
        ArrayList<Banner> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Banner banner = new Banner(array.optJSONObject(i));
                result.add(banner);
                for (Banner.Entity entity : banner.entities) {
                    SavedMaster.allEntitiesMap.put(entity.id, entity);
                    SavedMaster.checkSavedAndCollected(entity.id, "");
                }
            }
        }
        return result;
    }

    /**
     * Chooses a new random picture once at least ONE_DAY has passed since the stored DAILY_TIME;
     * otherwise it returns the one saved earlier. On the first run DAILY_TIME reads 0, so a pick
     * always happens if there are candidates.
     */
    private static Banner.Entity dailyPicture() {
        int lastDailyTime = Cache.cache().getInt("DAILY_TIME", 0);
        Banner.Entity daily = null;
        long nowTime = System.currentTimeMillis() / 1000;
        if (nowTime - lastDailyTime >= ONE_DAY) {
            Cache.cache().saveObject("DAILY_TIME", TimeUtils.getHourTimestamp(0));
            ArrayList<Banner.Entity> dailyEntities = new ArrayList<>();
            for (Banner.Entity entity : SavedMaster.allEntitiesMap.values()) {
                // Candidates exclude VIP, searchable and in-progress pictures.
                if (!(entity.isVip || entity.isSearchable || SavedMaster.isDrawing(entity.id))) {
                    dailyEntities.add(entity);
                }
            }
            if (dailyEntities.size() > 0) {
                // Math.random is below 1, so the index stays within range; with 5 candidates, 0.73
                // gives index 3.
                int index = (int) (dailyEntities.size() * Math.random());
                daily = dailyEntities.get(index);
                if (!Cache.cache().isLoading(daily.origin)) {
                    // Starts caching the picture's origin in advance unless a download of it is
                    // already running.
                    Cache.cache().cacheUrl(daily.origin, false);
                }
                Cache.cache().saveObject("DAILY_PICTURE", daily.id);
                return daily;
            }
        }
        // This branch runs within the day or when no candidate existed. It returns null if no id
        // was saved or if the saved id is absent from the map that the current parse rebuilt.
        String dailyId = Cache.cache().getString("DAILY_PICTURE", null);
        if (dailyId == null) {
            return null;
        }
        daily = SavedMaster.allEntitiesMap.get(dailyId);
        if (daily != null) {
            if (!Cache.cache().isLoading(daily.origin)) {
                Cache.cache().cacheUrl(daily.origin, false);
            }
        }
        return daily;
    }

    /**
     * Builds the five groups from the cached list text: banner1 with the daily picture first, vip,
     * a single combined banner of all "other" and local entities, banner2, and other. It returns
     * null when the JSON cannot be parsed.
     */
    private static ArrayList<ArrayList<Banner>> parse() {
        int updateTime = getUpdateTime();
        int current = (int) (System.currentTimeMillis() / 1000);
        String text = Cache.cache().readText(Downloader.URL, false, false);
        try {
            JSONObject jsonObject = new JSONObject(text);

            // The map is emptied before parseBanners refills it, so ids from an earlier catalog do
            // not survive.
            SavedMaster.clearAll();
            SavedMaster.initFbResouce();
            ArrayList<ArrayList<Banner>> entities = new ArrayList<>();
            ArrayList<Banner> banner1 = parseBanners(jsonObject.optJSONArray("banner1"));
            ArrayList<Banner> banner2 = parseBanners(jsonObject.optJSONArray("banner2"));
            ArrayList<Banner> other = parseBanners(jsonObject.optJSONArray("other"));
            ArrayList<Banner> vip = new ArrayList<>();
            // Without the remote flag, vip stays an empty list, so index 1 of the result always
            // exists.
            if (AndroidSdk.getRemoteConfigBoolean("copyright")) {
                vip = parseBanners(jsonObject.optJSONArray("vip_banner"));
            }

            // Runs after all banners are registered and before dailyPicture reads allEntitiesMap.
            SavedMaster.sortSavedAndCollected();
            Banner.Entity dailyEntity = dailyPicture();
            if (dailyEntity != null) {
                banner1.add(0, new Banner(dailyEntity));
            }

            ArrayList<Banner> banners = new ArrayList<>();
            final ArrayList<Banner.Entity> allEntities = new ArrayList<>();
            // The combined banner holds the same Entity objects as "other", so isVip, isFree and
            // isNew changes made below also show in those banners.
            Banner allBanner = new Banner(allEntities);
            banners.add(allBanner);
            for (Banner banner : other) {
                allEntities.addAll(banner.entities);
            }

            allEntities.addAll(MainActivity.GetLocalBanner().entities);

            // Turns every VIP entity in the combined banner into a free one.
            if (AndroidSdk.getRemoteConfigBoolean("all_free")) {
                for (Banner.Entity entity : allBanner.entities) {
                    if (entity.isVip) {
                        entity.isVip = false;
                        entity.isFree = true;
                    }
                }
            }

            // Up to 6 entities are marked as new and moved to the front
            ArrayList<Banner.Entity> newEntities = new ArrayList<>();
            String oldData = getOldData();
            // The data counts as fresh for a day after the stored update time. For example, with
            // an update time of 02:00, a parse at 01:00 the next day compares against the old
            // data, and a parse at 03:00 shuffles instead.
            if (current - updateTime < ONE_DAY && oldData != null) {
                JSONObject oldObject = new JSONObject(oldData);
                // Built without parseBanners, so the old entities stay out of allEntitiesMap.
                JSONArray oldOther = oldObject.optJSONArray("other");
                ArrayList<Banner> oldBanners = new ArrayList<>();
                for (int i = 0; oldOther != null && i < oldOther.length(); i++) {
                    oldBanners.add(new Banner(oldOther.optJSONObject(i)));
                }
                HashMap<String, Boolean> oldMap = new HashMap<>();
                for (Banner banner : oldBanners) {
                    for (Banner.Entity entity : banner.entities) {
                        oldMap.put(entity.id, true);
                    }
                }
                for (Banner.Entity entity : allBanner.entities) {
                    SavedMaster.getEntityOrNull(entity.id, "");
                    // Entities missing from the old data are marked new, in their order in the
                    // combined banner, until 6 are taken.
                    if (!oldMap.containsKey(entity.id) && newEntities.size() < 6) {
                        newEntities.add(entity);
                        entity.isNew = true;
                    }
                }
            } else {
                // With no usable old data, a shuffled pick of up to 6 entities that are not in
                // progress becomes the new set.
                Collections.shuffle(allBanner.entities);
                for (Banner.Entity entity : allBanner.entities) {
                    Banner.Entity.SavedEntity savedEntity = SavedMaster.getEntityOrNull(entity.id, "");
                    if (savedEntity != null && savedEntity.isDrawing) {
                        continue;
                    }
                    if (newEntities.size() < 6) {
                        newEntities.add(entity);
                        entity.isNew = true;
                    }
                }
            }
            // Moves the picked entities to the front, keeping the order in which they were picked.
            allBanner.entities.removeAll(newEntities);
            allBanner.entities.addAll(0, newEntities);

            // Callers rely on these positions: 0 banner1, 1 vip, 2 the combined banner, 3 banner2,
            // 4 other.
            entities.add(banner1);
            entities.add(vip);
            entities.add(banners);
            entities.add(banner2);
            entities.add(other);
            return entities;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses on a new thread, then posts the result to the main handler and, under LOCK, clears
     * loading, sets loaded, and answers the listener and then every queued one.
     */
    private static void parseInBackground(final ListResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigned before the check, so a failed parse leaves entities null and later
                // downloadList calls fail.
                entities = parse();
                if (entities == null || entities.size() == 0) {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (Downloader.LOCK) {
                                loading = false;
                                loaded = true;
                                listener.onFailure();
                                for (ListResultListener pendingListener : pendingListeners) {
                                    pendingListener.onFailure();
                                }
                                pendingListeners.clear();
                            }
                        }
                    });
                    return;
                }
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Downloader.LOCK) {
                            loading = false;
                            loaded = true;
                            listener.onSuccess(entities);
                            for (ListResultListener pendingListener : pendingListeners) {
                                pendingListener.onSuccess(entities);
                            }
                            pendingListeners.clear();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts onFailure to the main handler; null listeners are skipped, which lets requestList pass
     * null.
     */
    private static void fail(final FailListener listener) {
        if (listener != null) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure();
                }
            });
        }
    }

    public interface downloadListener {
        void success(Banner.Entity entity);

        void fail();
    }

    /**
     * Common base so that fail() accepts any of the result listener types.
     */
    private interface FailListener {
        void onFailure();
    }

    public interface ListResultListener extends FailListener {
        void onSuccess(ArrayList<ArrayList<Banner>> entities);
    }

    public interface NoticeResultListener extends FailListener {
        void onSuccess(String originUrl, String previewUrl, int seconds);
    }

    public interface VersionResultListener extends FailListener {
        void onSuccess(int version);
    }
}
