/*
 * Builds the splash screen in code: a full-screen image with a vertical strip at the bottom
 * holding a progress bar, a status text and a version text. The views carry resource ids so other
 * code can find them and update progress and texts.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellebex.gmubase.R;

/**
 * The splash screen: the splash image, and at the bottom the progress, its text and the version.
 */
public class CommonSplashLayout extends FrameLayout {

    public CommonSplashLayout(Context context) {
        super(context);
        ImageView image = new ImageView(context);
        // The ids set on these views let other code find them with findViewById and update them.
        image.setId(R.id.qii_splash_bg_image);
        // CENTER_CROP fills the whole screen by cropping the image rather than leaving bars.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.splash_bg);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        // The horizontal bar style shows a determinate bar instead of the default spinner.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(R.id.progress);
        // With a maximum of 100, the progress value reads as a percentage.
        progress.setMax(100);
        bottom.addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setId(R.id.splash_text3);
        // White text, to stand out over the splash image.
        text.setTextColor(Color.WHITE);
        bottom.addView(text);
        TextView version = new TextView(context);
        version.setId(R.id.splash_version);
        version.setTextColor(Color.WHITE);
        bottom.addView(version);
        // Added after the image, so the FrameLayout draws it on top, anchored to the bottom edge.
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
