package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A group of buttons that each stand for a page. The callback decides before a change whether
 * the group marks the new button itself.
 */
public class FragmentGroup extends LinearLayout {

    public interface ITabBarCallback {
        /**
         * @return true to let the group mark the button and call afterTabChanged
         */
        boolean beforeTabChange(int lastId, int currentId);

        void afterTabChanged(FragmentGroup group);
    }

    protected ITabBarCallback mCallback;

    public FragmentGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(ITabBarCallback callback) {
        mCallback = callback;
    }
}
