/*
 * Builds a page header row: two buttons on the left, a title that takes the remaining width, and
 * two buttons on the right. The buttons are TextViews created hidden, and the getters expose them
 * so a page can show and configure them.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * A page's header: two buttons on the left, the title, two buttons on the right. The buttons stay
 * hidden until a page shows them.
 */
public class NavBarLayout extends LinearLayout {

    private TextView mLeftBtn1;
    private TextView mLeftBtn2;
    private TextView mTitle;
    private TextView mRightBtn1;
    private TextView mRightBtn2;

    public NavBarLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Light grey background.
        setBackgroundColor(Color.parseColor("#f7f7f7"));
        mLeftBtn1 = addButton(context);
        mLeftBtn2 = addButton(context);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(17);
        // Width 0 with weight 1 lets the title take all the width the visible buttons leave.
        addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // The order of the addView calls sets the order in the row: left buttons, title, right
        // buttons.
        mRightBtn1 = addButton(context);
        mRightBtn2 = addButton(context);
    }

    private TextView addButton(Context context) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.BLACK);
        // 8 dp of side padding, converted to pixels for the screen density.
        int padding = GmuUtils.dip2px(context, 8);
        button.setPadding(padding, 0, padding, 0);
        // GONE, unlike INVISIBLE, takes no space, so the title spans the row until a page shows a
        // button.
        button.setVisibility(View.GONE);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * Returned as View; callers cast to TextView to set text.
     */
    public View getLeftBtn1() {
        return mLeftBtn1;
    }

    public View getLeftBtn2() {
        return mLeftBtn2;
    }

    public View getRightBtn1() {
        return mRightBtn1;
    }

    public View getRightBtn2() {
        return mRightBtn2;
    }
}
