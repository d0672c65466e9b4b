package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guide: the downloaded guide images of files/data/splash, one a tap, then the home page.
 */
public class CommonGuideActivity extends AppCompatActivity {

    /**
     * Guide images in display order, filled once in onCreate.
     */
    private final List<File> mImages = new ArrayList<File>();
    /**
     * Index of the next image to show; showNext advances it.
     */
    private int mIndex = 0;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // File.list returns null when the directory is missing, which leaves the list empty so the
        // home page opens at once.
        String[] names = new File(getFilesDir(), "data/splash").list();
        if (names != null) {
            // Sorting by name sets the order; it is by string, so "10.png" comes before "2.png".
            Arrays.sort(names);
            for (String name : names) {
                // Only names ending in ".png" are used; other files in the folder are skipped.
                if (name.endsWith(".png")) {
                    mImages.add(new File(getFilesDir(), "data/splash/" + name));
                }
            }
        }
        mImageView = new ImageView(this);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        setContentView(mImageView);
        // Shows the first image right away, or goes straight to the home page if there are no
        // images.
        showNext();
    }

    /**
     * The next image, or the home page after the last.
     */
    private void showNext() {
        if (mIndex < mImages.size()) {
            // The index is advanced after the read, so the tap after the last image goes on to the
            // home page; a file that can't be decoded shows as an empty view.
            mImageView.setImageDrawable(GmuUtils.getDrawable(this, mImages.get(mIndex++).getAbsolutePath()));
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("fromGuidePage", true);
            // The home page is told it was opened from the guide through the fromGuidePage
            // parameter.
            GmuManager.getInstance().openGmu(this, "gmu://main", params, null);
        } catch (JSONException e) {
            LogUtils.e("CommonGuideActivity", e.getMessage());
        }
        // The activity finishes even when building the parameters fails, so the guide leaves the
        // back stack.
        finish();
    }
}
