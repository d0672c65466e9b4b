/*
 * Keeps one tab of a horizontal bar selected at a time. After inflation, each child's button (the
 * child itself, or the first TabBarButton nested inside it) gets a click listener. Both clicks and
 * setChecked go through check, which lets the inherited mCallback veto the change. It then marks
 * only the chosen button selected, records its id and reports afterTabChanged.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tab bar: a horizontal group of TabBarButtons, each child either the button or a badge frame
 * around it. A tap or setChecked asks the callback first.
 */
public class TabBarGroup extends FragmentGroup {

    /**
     * Id of the last checked button, and the old id passed to beforeTabChange; it is NO_ID until
     * the first check.
     */
    private int mCheckedId = View.NO_ID;

    public TabBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Listeners are attached only here, once inflated children exist, so a child added later
        // gets no click listener.
        for (int i = 0; i < getChildCount(); i++) {
            final TabBarButton button = findButton(getChildAt(i));
            if (button != null) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        check(button);
                    }
                });
            }
        }
    }

    /**
     * The button of a child: the child itself, or the first button inside it.
     */
    private static TabBarButton findButton(View view) {
        // Depth-first search: a ViewGroup's children are searched in order, so with two nested
        // buttons the first one wins.
        if (view instanceof TabBarButton) {
            return (TabBarButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabBarButton button = findButton(group.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    public void setChecked(int index) {
        // index is a child position, not a button id; out of range, getChildAt gives null,
        // findButton gives null and nothing happens.
        TabBarButton button = findButton(getChildAt(index));
        if (button != null) {
            check(button);
        }
    }

    private void check(TabBarButton button) {
        // A false from beforeTabChange cancels the change: neither the selection nor mCheckedId is
        // touched.
        if (mCallback != null && !mCallback.beforeTabChange(mCheckedId, button.getId())) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            TabBarButton other = findButton(getChildAt(i));
            if (other != null) {
                // Selection marks the tab, so the same pass deselects every other button.
                other.setSelected(other == button);
            }
        }
        // Set before afterTabChanged runs, so the callback is told only after the id is updated.
        mCheckedId = button.getId();
        if (mCallback != null) {
            mCallback.afterTabChanged(this);
        }
    }
}
