/*
 * Tests of SavedMaster's saved drawings, collections and fb pictures, plus BinderHelper's binder
 * map. `restart` empties the private in-memory map through reflection and calls `clearAll`, so
 * later lookups must rebuild their state from what was saved. `fbPicture` builds a free
 * Banner.Entity from JSON, with origin and preview URLs derived from the id. Each test saves,
 * restarts and then asserts what survived.
 */
package org.cocos2dx.cpp.activity;

import com.qmuiteam.qmui.DataBinder;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.utils.Cache;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SavedMaster: drawing versions, deleted entries purged, collect/uncollect, fb sources; the cells it refreshes. */
public class SavedMasterTest extends AppTestBase {
    private static final String ID = "cs_heart";
    /**
     * The same URL pattern `fbPicture` builds, so lookups by ID and ORIGIN match the saved heart.
     */
    private static final String ORIGIN = "http://colorapi.example/pictures/cs_heart.svg";

    /** Forgets what is held in memory, as a new start of the app does; what was saved stays. */
    private static void restart() throws Exception {
        // The map is private and static, so the test reaches it by reflection and reads it with a
        // null instance.
        Field field = SavedMaster.class.getDeclaredField("savedEntityHashMap");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        SavedMaster.clearAll();
    }

    private static Banner.Entity fbPicture(String id) throws Exception {
        Banner.Entity entity = new Banner.Entity(false, new JSONObject()
                .put("origin", "http://colorapi.example/pictures/" + id + ".svg")
                .put("preview", "http://colorapi.example/previews/" + id + ".png")
                .put("price", "free"));
        entity.isFb = true;
        return entity;
    }

    @Test
    public void redrawingKeepsOneEntryWithTheLatestVersion() throws Exception {
        SavedMaster.drawing(ID, 1, "/pictures/cs_heart1.png");
        SavedMaster.drawing(ID, 2, "/pictures/cs_heart2.png");
        assertEquals(1, SavedMaster.savedEntities.size());
        // Two drawings of one id leave a single entry, and the `onDrawingPicture` counter rises
        // only once.
        assertEquals("a picture counts once, on its first drawing", 1, Cache.cache().getInt("onDrawingPicture", 0));
        restart();
        assertTrue(SavedMaster.isDrawing(ID));
        assertEquals(2, SavedMaster.version(ID));
        // After the restart, the entry reloads with the later version and its photo path.
        assertEquals("/pictures/cs_heart2.png", SavedMaster.photoUrl(ID));
    }

    @Test
    public void aDeletedDrawingIsPurgedOnLookupAndCanBeDrawnAgain() throws Exception {
        SavedMaster.drawing(ID, 1, "/pictures/cs_heart1.png");
        Cache.cache().saveObject(ORIGIN + "_new", "<svg/>");
        // These are the cached progress keys: the origin plus `"_new"`, and the id plus
        // `"_svg_drawing"`. The delete must remove both.
        Cache.cache().saveObject(ID + "_svg_drawing", "1,2");
        SavedMaster.deleteDrawing(ID);
        // Deleting an id that was never saved must not throw.
        SavedMaster.deleteDrawing("never_drawn");
        assertTrue(SavedMaster.savedEntities.isEmpty());
        // Looking up a deleted picture returns null.
        assertNull(SavedMaster.checkSavedAndCollected(ID, ORIGIN));
        assertFalse(Cache.cache().hasObject(ORIGIN + "_new"));
        assertFalse(Cache.cache().hasObject(ID + "_svg_drawing"));

        // The final assertion expects version 2, so `version(ID)` still reads 1 after the delete
        // and the new drawing is saved as 2.
        SavedMaster.drawing(ID, SavedMaster.version(ID) + 1, "/pictures/cs_heart2.png");
        restart();
        assertNotNull(SavedMaster.checkSavedAndCollected(ID, ORIGIN));
        assertEquals(1, SavedMaster.savedEntities.size());
        assertEquals(2, SavedMaster.version(ID));
    }

    @Test
    public void collectAndUncollectKeepTheCollectedListInStep() throws Exception {
        SavedMaster.collect(ID, true);
        SavedMaster.collect(ID, true);
        assertTrue(SavedMaster.getEntity(ID).collectTime > 0);
        // Opening the collected picture again (its link, the local list) looks it up once more.
        SavedMaster.checkSavedAndCollected(ID, ORIGIN);
        assertEquals(1, SavedMaster.collectedEntities.size());
        SavedMaster.collect(ID, false);
        assertTrue(SavedMaster.collectedEntities.isEmpty());
        restart();
        assertFalse(SavedMaster.isCollected(ID));

        SavedMaster.collect(ID, true);
        restart();
        // After a restart, the lookup both reports the picture as collected and restores its list
        // entry.
        assertTrue(SavedMaster.checkSavedAndCollected(ID, ORIGIN).isCollected);
        assertEquals(1, SavedMaster.collectedEntities.size());
        // Deleting an id that was never collected changes nothing.
        SavedMaster.deleteCollected("never_collected");
        SavedMaster.deleteCollected(ID);
        assertTrue(SavedMaster.collectedEntities.isEmpty());
        assertTrue(SavedMaster.collectedEntitiesMap.isEmpty());
        restart();
        assertFalse(SavedMaster.isCollected(ID));
    }

    @Test
    public void fbPicturesComeBackAfterARestartUnlessDeleted() throws Exception {
        Banner.Entity heart = fbPicture("cs_heart");
        Banner.Entity boat = fbPicture("cs_boat");
        SavedMaster.saveOriginFb(heart);
        // Saving the same fb picture twice keeps one entry.
        SavedMaster.saveOriginFb(heart);
        assertEquals(1, SavedMaster.savedEntities.size());
        SavedMaster.saveOriginFb(boat);
        // The boat is deleted before the restart, so the reload must not bring it back.
        SavedMaster.deleteDrawing("cs_boat");
        restart();
        // Rebuilds `fbEntities` from saved state; this runs after every restart.
        SavedMaster.initFbResouce();
        assertEquals(Collections.singleton("cs_heart"), SavedMaster.fbEntities.keySet());
        Banner.Entity back = SavedMaster.fbEntities.get("cs_heart");
        assertEquals(heart.origin, back.origin);
        assertEquals(heart.preview, back.preview);
        assertTrue(back.isFb && back.isFree);
        assertEquals(1, SavedMaster.savedEntities.size());

        // The deleted one opened again by its link is saved again, and listed once.
        assertNull(SavedMaster.checkSavedAndCollected("cs_boat", boat.origin));
        SavedMaster.saveOriginFb(boat);
        // With three distinct keys afterwards, "boat" and "cs_boat" are shown to be told apart.
        SavedMaster.saveOriginFb(fbPicture("boat")); // an id inside another one
        restart();
        SavedMaster.initFbResouce();
        assertEquals(new HashSet<>(Arrays.asList("cs_heart", "cs_boat", "boat")), SavedMaster.fbEntities.keySet());
        assertEquals(3, SavedMaster.savedEntities.size());
        // For an fb picture, the photo URL is its preview link.
        assertEquals(boat.preview, SavedMaster.photoUrl("cs_boat"));
    }

    @Test
    public void cellsNoScreenHoldsAreNotKeptForRefreshes() throws Exception {
        // The binder is referenced only by the helper's map, so garbage collection can reclaim it.
        BinderHelper.helper().bind(ID, new DataBinder.Binder() {
            @Override
            public DataBinder getDataBinder() {
                return null;
            }

            @Override
            public void onBindData() {
            }
        });
        Field field = BinderHelper.class.getDeclaredField("map");
        field.setAccessible(true);
        Map<?, ?> binders = (Map<?, ?>) field.get(BinderHelper.helper());
        // Up to 100 rounds of `System.gc()` with a 10 ms pause each, stopping as soon as the map
        // drops the entry. An empty map shows the helper holds binders weakly.
        for (int i = 0; i < 100 && !binders.isEmpty(); i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertTrue(binders.isEmpty());
    }
}
