/*
 * Tests that parse Banner JSON into pictures and their price flags, round-trip a SavedEntity
 * through its text form, and check that a reused list cell drops its old drawing. The JSON is
 * written loosely, with unquoted keys and single quotes, which org.json accepts. The adapter test
 * binds a single row holder twice, with two different banners, and inspects its top image.
 */
package org.cocos2dx.cpp.activity;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIRecyclerViewBuilder;

import org.cocos2dx.cpp.AppTestBase;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Banner and Banner.Entity parsing; the SavedEntity text round trip; a banner's picture cells. */
public class BannerTest extends AppTestBase {
    @Test
    public void bannerParsesItsPicturesAndSkipsBrokenEntries() throws Exception {
        // Five data entries, one of them a bare string; the string is skipped, leaving four
        // pictures.
        Banner sea = new Banner(new JSONObject("{type: 1, name: 'Sea', BGColor: '#4FC3F7',"
                + " topBGImg: 'http://colorapi.example/banners/sea.png', data: ["
                + "{origin: 'http://colorapi.example/pictures/cs_boat.svg', preview: 'http://colorapi.example/previews/cs_boat.png', price: 'vip'},"
                + " 'not a picture',"
                + " {origin: 'a/b/cs_tree.svg', price: 'ad'}, {origin: 'a/cs_house.svg', price: 'free'}, {origin: 'a/cs_odd.svg', price: 'gold'}]}"));
        assertFalse("type 1 is searchable, not free", sea.isFree);
        assertEquals("Sea", sea.name);
        assertEquals("http://colorapi.example/banners/sea.png", sea.preview);
        // BGColor is parsed as an opaque color, equal to Color.rgb of the same channels.
        assertEquals(Color.rgb(0x4F, 0xC3, 0xF7), sea.color);
        assertEquals(4, sea.entities.size());

        Banner.Entity boat = sea.entities.get(0);
        // The id is the origin's file name without its folders or .svg: 'a/b/cs_tree.svg' gives
        // cs_tree.
        assertEquals("cs_boat", boat.id);
        assertEquals("http://colorapi.example/pictures/cs_boat.svg", boat.origin);
        assertEquals("http://colorapi.example/previews/cs_boat.png", boat.preview);
        // Price 'vip' sets only isVip; isSearchable comes from the banner being type 1, and a
        // plain parse is never new.
        assertTrue(boat.isSearchable && boat.isVip && !boat.isFree && !boat.isVideo && !boat.isNew);
        Banner.Entity tree = sea.entities.get(1);
        assertEquals("cs_tree", tree.id);
        assertTrue(tree.isVideo && !tree.isVip && !tree.isFree);
        assertTrue(sea.entities.get(2).isFree);
        Banner.Entity odd = sea.entities.get(3);
        // The price 'gold' sets none of isFree, isVip or isVideo.
        assertFalse("an unknown price is none of the three", odd.isFree || odd.isVip || odd.isVideo);

        // Type 0 with no color and no data gives a free banner, color 0 and no pictures.
        Banner plain = new Banner(new JSONObject("{type: 0, name: 'Fun'}"));
        assertTrue(plain.isFree);
        assertEquals(0, plain.color);
        assertTrue(plain.entities.isEmpty());
    }

    @Test
    public void savedEntityTextRoundTripKeepsTheHttpAndHttpsPhotoAddress() {
        // Every field is set so that the round trip checks all of them; both an http and an https
        // photo address must come back unchanged.
        Banner.Entity.SavedEntity saved = new Banner.Entity.SavedEntity();
        saved.isCollected = true;
        saved.isComplete = true;
        saved.isDrawing = true;
        saved.version = 3;
        saved.isUnlocked = true;
        saved.id = "cs_heart";
        saved.drawingTime = 1700000000;
        saved.collectTime = 1700000100;
        saved.photoUrl = "http://colorapi.example/previews/cs_heart.png";
        saved.isFb = true;
        Banner.Entity.SavedEntity back = new Banner.Entity.SavedEntity();
        back.fromString(saved.toString());
        assertEquals(saved.photoUrl, back.photoUrl);
        assertEquals(saved.toString(), back.toString());
        saved.photoUrl = "https://colorapi.example/previews/cs_heart.png";
        back = new Banner.Entity.SavedEntity();
        back.fromString(saved.toString());
        assertEquals(saved.photoUrl, back.photoUrl);
        assertEquals(saved.toString(), back.toString());

        // A deleted entry with no photo comes back deleted, without a photo.
        Banner.Entity.SavedEntity deleted = new Banner.Entity.SavedEntity();
        deleted.id = "cs_tree";
        deleted.isDeleted = true;
        back = new Banner.Entity.SavedEntity();
        back.fromString(deleted.toString());
        // An unset photo address comes back as null, not as text.
        assertNull(back.photoUrl);
        assertTrue(back.isDeleted);
        assertEquals(deleted.toString(), back.toString());
    }

    @Test
    public void aCellOfABannerThatIsNotFreeDropsThePictureItShowedBefore() throws Exception {
        // Records cs_tree as being drawn with a bundled image, so its cell loads that image.
        SavedMaster.drawing("cs_tree", 1, "file:///android_asset/locald/apple/apple.png");
        RecyclerView list = new QMUIRecyclerViewBuilder(app, false).build();
        MainListAdapter adapter = new MainListAdapter(R.layout.item_double_layout);
        new QMUIRecyclerViewBuilder(list, false).setAdapter(adapter);
        // The adapter is given the list it is attached to.
        adapter.setRecyclerView(list);
        adapter.notifyDataSetChanged(new Banner(new JSONObject("{type: 1, data: [{origin: 'a/cs_tree.svg', price: 'free'}]}")));
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        ImageView top = row.itemView.findViewById(R.id.top).findViewById(R.id.image);
        top.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        list.getAdapter().bindViewHolder(row, 0);
        // The image loads asynchronously, so the test waits until a drawable is set.
        waitFor(() -> top.getDrawable() != null);

        // The row is used again for a list whose first picture isn't started.
        adapter.notifyDataSetChanged(new Banner(new JSONObject("{type: 1, data: [{origin: 'a/cs_house.svg', price: 'free'}]}")));
        // Binding the same holder to cs_house, which is not being drawn, must clear the image left
        // from cs_tree.
        list.getAdapter().bindViewHolder(row, 0);
        assertNull(top.getDrawable());
    }
}
