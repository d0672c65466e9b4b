package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab of the tab bar: its title with its icon above it.
 */
public class TabBarButton extends TextView {

    public TabBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
