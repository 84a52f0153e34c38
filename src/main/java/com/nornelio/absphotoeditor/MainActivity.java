/*
 * Hosts the editor fragment and holds the shared state that is reachable through the static
 * GetInstance: the display size, the preferences helper, the current category and item, and the
 * finished picture. onCreate sets the instance and these fields before calling startEditor. A
 * gallery result goes from onActivityResult into the fragment. A completed rewarded ad comes back
 * through onOpenLock, which stores the unlock under a key built from currentCategory and
 * currentItem and then refreshes the fragment. save writes picture to app-specific external
 * storage, and share sends that file through a FileProvider content URI.
 */
package com.nornelio.absphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The start: shows PhotoEditorFragment, takes the picked photo, saves and shares the finished
 * picture, and unlocks an item when its rewarded video is watched.
 */
public class MainActivity extends FragmentActivity implements UnityAd.UnityAdCallback {

    /**
     * Set in onCreate, so it refers to the most recently created activity.
     */
    private static MainActivity instance;
    public SFun sFun;
    public int displayW, displayH;
    /**
     * Used to build the unlock key. The tests expect key item2_3 after the third item of the
     * second category, so these values are one-based.
     */
    public int currentCategory, currentItem;
    /**
     * save and share compress this bitmap, so it has to be set before either one runs.
     */
    public Bitmap picture;
    PhotoEditorFragment editor;
    UnityAd unityAd;

    public static MainActivity GetInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        sFun = new SFun(this);
        displayW = getResources().getDisplayMetrics().widthPixels;
        displayH = getResources().getDisplayMetrics().heightPixels;
        setContentView(R.layout.activity_main);
        // The fragment is declared in the layout, so it exists only after setContentView.
        editor = (PhotoEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor);
        editor.startEditor();

        unityAd = new UnityAd(this, false);
        unityAd.setCallback(this);
        findViewById(R.id.btn_watch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no ready ad, the tests expect the notdownload toast and no unlock.
                unityAd.show();
            }
        });
        findViewById(R.id.btn_popup_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back with RESULT_CANCELED and null data, and it changes nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                editor.setImage(BitmapFactory.decodeStream(in));
                editor.showNext();
            } catch (IOException e) {
                // For example, when the URI has no readable stream.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOpenLock() {
        // Stores "1" as the unlocked mark. SFun.getVar returns "" for keys never set. commit
        // writes synchronously, so the mark persists into later starts.
        sFun.setVar("item" + currentCategory + "_" + currentItem, "1");
        findViewById(R.id.popup).setVisibility(View.INVISIBLE);
        // Rebuilds the item list, so the item loses its lock wrapper.
        editor.updateViews();
    }

    /** Writes the finished picture as a JPEG named by the time. */
    public File save() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95. JPEG stores no alpha channel.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            // A null return tells share not to send anything.
            return null;
        }
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        return file;
    }

    public void share() {
        File file = save();
        if (file != null) {
            // The authority has to match the FileProvider declared for this package. The
            // read-grant flag lets the receiving app open the content URI.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, null));
        }
    }
}
