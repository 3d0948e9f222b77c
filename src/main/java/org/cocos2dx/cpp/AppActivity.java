/*
 * Opens the colouring screen for one picture and handles its buttons and its share panel. launch
 * packs the id, the origin file and the share flag into the intent, and onCreate reads them back
 * and registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS. onCreate then calls loadPicture, which
 * chooses the saved progress, else the cached origin, else a download through Cache.cacheUrl. The
 * chosen text goes as bytes to startHelper, which either shows a toast and finishes or passes them
 * to initHelper. Sharing and saving both read the finished image that pictureFile picks.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.color.by.number.color.ly.number.draw.R;

import java.io.File;
import java.io.OutputStream;

import org.cocos2dx.cpp.activity.AdMaster;
import org.cocos2dx.cpp.activity.HelpActivity;
import org.cocos2dx.cpp.activity.HomeWatcherReceiver;
import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.Tools;
import org.cocos2dx.cpp.utils.UtilsPicture;

/**
 * The colouring screen. IvyAppActivity does the colouring; this wires its buttons, loads the
 * picture and handles the share panel.
 */
public class AppActivity extends IvyAppActivity {
    /**
     * Set before super.onCreate, so it is already non-null while the superclass's onCreate runs.
     * onDestroy clears it only when it still refers to this activity, so an older screen being
     * destroyed does not clear a newer screen's reference.
     */
    public static AppActivity instance;

    /**
     * Registered in onCreate and unregistered in onDestroy; it is nulled there so that a second
     * onDestroy call does not unregister it twice.
     */
    private HomeWatcherReceiver homeWatcherReceiver;

    /**
     * file is the picture's origin: its cache key, and its address when it must be downloaded.
     */
    public static void launch(Context context, String id, String file, boolean share) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_FILE, file);
        intent.putExtra(EXTRA_SHARE, share);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not itself an activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        Tools.init();
        // id and share are not declared in this class, so they are the superclass's fields;
        // saveToPictures later builds the file name from id.
        id = getIntent().getStringExtra(EXTRA_ID);
        share = getIntent().getBooleanExtra(EXTRA_SHARE, false);
        setViewClickListener(this::onButtonClick);
        // The home key closes the system dialogs; the receiver then saves the picture.
        homeWatcherReceiver = new HomeWatcherReceiver();
        registerReceiver(homeWatcherReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        loadPicture();
        if (share) {
            hideView(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (homeWatcherReceiver != null) {
            unregisterReceiver(homeWatcherReceiver);
            homeWatcherReceiver = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Adds tips won from the gift dialog and shows the new count.
     */
    public void addTips(int count) {
        // Adds to the stored count, so 3 tips plus a gift of 5 saves 8, and then redraws the
        // items. showGift calls it on the UI thread.
        saveTipsCount(getTipsCount() + count);
        updateItems();
    }

    private void onButtonClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.button_quit) {
            buttonQuitSlot();
        } else if (viewId == R.id.button_help) {
            HelpActivity.launch(this);
        } else if (viewId == R.id.button_share || viewId == R.id.button_download_continue) {
            buttonShareSlot();
        } else if (viewId == R.id.button_restore) {
            Restore();
        } else if (viewId == R.id.button_ZoomIn) {
            ZoomIn(scaleCenter);
        } else if (viewId == R.id.button_ZoomOut) {
            ZoomOut(scaleCenter);
        } else if (viewId == R.id.button_located) {
            SelectionLocated();
        } else if (viewId == R.id.text_tag) {
            // Copies the share tag text to the clipboard and confirms with a toast.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("tag", getString(R.string.dialog_share_tag)));
            Toast.makeText(this, R.string.dialog_tag_copied, Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.button_share_to) {
            shareTo();
        } else if (viewId == R.id.button_download_share) {
            saveToPictures();
        }
    }

    /**
     * The saved progress when there is some, else the cached picture, downloading it first when
     * it is not cached yet.
     */
    private void loadPicture() {
        final String file = getIntent().getStringExtra(EXTRA_FILE);
        final Cache cache = Cache.cache();
        // Saved progress is checked first, so a picture already started resumes instead of
        // reloading its origin. A null file falls into the next branch, where read(null) gives
        // null and startHelper ends the screen.
        if (cache.hasObject(getSvgCacheKey())) {
            startHelper(read(getSvgCacheKey()));
        } else if (file == null || cache.has(file, false)) {
            startHelper(read(file));
        } else {
            // Both callbacks return to the UI thread through runOnUiThread before they start the
            // helper.
            cache.cacheUrl(0, file, false, new Cache.CacheCallback() {
                @Override
                public void onSuccess(int tag, String fileName) {
                    runOnUiThread(() -> startHelper(read(file)));
                }

                @Override
                public void onFailure(int tag) {
                    // Another download of the same picture may have stored it first.
                    runOnUiThread(() -> startHelper(cache.has(file, false) ? read(file) : null));
                }
            });
        }
    }

    private void startHelper(byte[] data) {
        // A download that ends after the user has left the screen is ignored.
        if (isFinishing()) {
            return;
        }
        // A missing or empty picture cannot be parsed, so the screen reports the failure and
        // closes itself.
        if (data == null || data.length == 0) {
            Toast.makeText(this, R.string.dialog_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initHelper(data);
    }

    private static byte[] read(String key) {
        // Reads the cached text with the same false, false flags for every key and converts it
        // with the platform's default charset.
        String text = key == null ? null : Cache.cache().readText(key, false, false);
        return text == null ? null : text.getBytes();
    }

    /**
     * The finished picture's file; the watermarked copy when the drawing is not a local file.
     */
    private File pictureFile() {
        File file = new File(gitPicturePath());
        return file.exists() ? file : new File(getPictureWaterMark());
    }

    private void shareTo() {
        AdMaster.showShareFull();
        File file = pictureFile();
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the file is outside the provider's configured paths, and a plain file URI is used
            // instead.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            // No FileProvider declared for this file.
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dialog_share_tag));
        // Lets the app that receives the share read a content URI without holding its own storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Errors such as no app being able to take the share are caught here and reported with
            // a toast.
            startActivity(Intent.createChooser(intent, getString(R.string.dialog_share_title)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.dialog_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the finished picture into the device's Pictures/Color.ly.
     */
    private void saveToPictures() {
        // decodeFile gives null for a missing or unreadable file. Both branches below then skip,
        // saved stays false and the failure toast shows.
        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile().getPath());
        String name = "colorly_" + id + ".png";
        boolean saved = false;
        try {
            // From Android Q a MediaStore entry is inserted with RELATIVE_PATH Pictures/Color.ly.
            // Older versions write the file straight to that folder and then scan it so the
            // gallery lists it. With id 42 the name is colorly_42.png.
            if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Color.ly");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // The stream is closed by try-with-resources. Any exception is caught below and
                // leaves saved false.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else if (bitmap != null) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Color.ly/" + name;
                saved = UtilsPicture.savePicture(bitmap, path);
                MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exactly one toast reports the outcome, whichever branch ran.
        Toast.makeText(this, saved ? R.string.dialog_saved : R.string.dialog_save_failed, Toast.LENGTH_SHORT).show();
    }
}
