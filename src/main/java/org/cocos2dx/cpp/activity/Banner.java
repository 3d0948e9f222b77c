/*
 * Models a themed group of colouring pictures built from server JSON, plus one picture's saved
 * progress. A Banner holds Entities and display data: name, preview image and background colour.
 * Its constructors set isFree for a plain list, set daily for a single featured picture, or derive
 * these from the JSON "type". Each Entity reads its price into one flag and takes its id from the
 * file name in origin. SavedEntity writes progress as a colon-separated string of key:value pairs
 * and parses it back.
 */
package org.cocos2dx.cpp.activity;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
    public ArrayList<Entity> entities = new ArrayList<>();
    public boolean isFree, daily;
    public String name;
    public String preview;
    public int color;

    /**
     * Uses the given list itself rather than the empty default, and marks the group free.
     */
    public Banner(ArrayList<Entity> entities) {
        this.entities = entities;
        isFree = true;
    }

    /**
     * Adds to the default empty list, and isFree stays false.
     */
    public Banner(Entity entity) {
        daily = true;
        this.entities.add(entity);
    }

    /**
     * A row that fails getJSONObject is logged and skipped, so the list can be shorter than data.
     * A null array gives a banner with no entities.
     */
    public Banner(boolean isSearchable, final JSONArray data) {
        isFree = !isSearchable;
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject obj = data.getJSONObject(i);
                    entities.add(new Entity(isSearchable, obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Banner(JSONObject item) {
        // A "type" of 1 makes the banner searchable and so not free. A missing type reads as 0.
        this(item.optInt("type") == 1, item.optJSONArray("data"));
        preview = item.optString("topBGImg");
        name = item.optString("name");
        String clr = item.optString("BGColor", "");
        // An empty or absent BGColor leaves color at 0, which Android treats as transparent. A
        // non-empty value must be a format Color.parseColor accepts, or it throws.
        if (clr.length() > 0)
            color = Color.parseColor(clr);
    }

    public static class Entity {

        public String id, origin, preview;
        public boolean isFree, isNew, isFb, isVideo, isVip, isSearchable;
        public Entity() {

        }

        public Entity(boolean isSearchable, JSONObject obj) {
            this.isSearchable = isSearchable;
            isNew = false;
            origin = obj.optString("origin");
            preview = obj.optString("preview");

            // At most one of isFree, isVip or isVideo is set. Any other price leaves all three
            // false.
            switch (obj.optString("price")) {
                case "free":
                    isFree = true;
                    break;
                case "vip":
                    isVip = true;
                    break;
                case "ad":
                    isVideo = true;
                    break;
            }

            // origin must contain a '/' and end in a four-character extension. For example,
            // "pics/a12.png" gives name "/a12.png" and id "a12".
            String name = origin.substring(origin.lastIndexOf("/"));
            id = name.substring(1, name.length() - 4);
        }


        public static class SavedEntity {
            public boolean isCollected;
            public boolean isComplete;
            public boolean isDrawing;
            public int version;
            public int drawingTime;
            public int collectTime;
            public boolean isUnlocked;
            public boolean isDeleted;
            public String id;
            public String photoUrl;
            public boolean isFb;

            @Override
            public String toString() {
                String p = photoUrl;
                if (p != null && p.startsWith("http")) {
                    // The scheme's colon, as in "http:" or "https:", is dropped.
                    p = photoUrl.replaceFirst(":", "");
                }
                // Fields are written in a fixed order as key:value so fromString can read them
                // back in pairs. A null photoUrl is written as "null".
                return "C:" + (isCollected ? 1 : 0) + ":" +
                        "CP:" + (isComplete ? 1 : 0) + ":" +
                        "D:" + (isDrawing ? 1 : 0) + ":" +
                        "V:" + version + ":" +
                        "UL:" + (isUnlocked ? 1 : 0) + ":" +
                        "I:" + id +":" +
                        "DT:" + drawingTime + ":" +
                        "CT:" + collectTime + ":" +
                        "DL:" + (isDeleted ? 1 : 0) + ":" +
                        "PU:" + p + ":" +
                        "FB:" + (isFb ? 1 : 0);
            }

            public void fromString(String origin) {
                // Keys sit at even indexes with their values at the next index, and unknown keys
                // are ignored. A value that holds a colon would shift the pairs, which is why
                // toString strips the URL scheme's colon.
                String[] strs = origin.split(":");
                for (int i = 0; i < strs.length; i = i + 2) {
                    String v = strs[i + 1];
                    switch (strs[i]) {
                        case "C":
                            isCollected = readBoolean(v);
                            break;
                        case "CP":
                            isComplete = readBoolean(v);
                            break;
                        case "D":
                            isDrawing = readBoolean(v);
                            break;
                        case "V":
                            version = readInt(v);
                            break;
                        case "UL":
                            isUnlocked = readBoolean(v);
                            break;
                        case "I":
                            id = v;
                            break;
                        case "DT":
                            drawingTime = readInt(v);
                            break;
                        case "CT":
                            collectTime = readInt(v);
                            break;
                        case "DL":
                            isDeleted = readBoolean(v);
                            break;
                        case "PU":
                            photoUrl = v.equals("null") ? null : v;
                            if (photoUrl != null && photoUrl.startsWith("http")) {
                                photoUrl = photoUrl.replaceFirst("//", "://");
                            }
                            break;
                        case "FB":
                            isFb = readBoolean(v);
                            break;
                    }
                }
            }

            private boolean readBoolean(String v) {
                return "1".equals(v);
            }

            private int readInt(String v) {
                // A non-numeric value throws NumberFormatException, and fromString does not catch
                // it.
                return Integer.parseInt(v);
            }
        }
    }
}
