/*
 * A TextView badge that overlays a target view. setTargetView takes the target's place in its
 * parent with a FrameLayout holding a tagged LinearLayout wrapper (child 0) around the target and
 * the badge (child 1); calling it again on a target that is already wrapped replaces the old
 * badge. The styling setters convert dp to pixels except setBadgeMargin, and the gravity and
 * margin setters rely on the FrameLayout params set in the constructor.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * A badge over a view: setTargetView puts the view and the badge in one frame, the view in a
 * LinearLayout as the frame's first child and the badge as its second.
 */
public class BadgeRedView extends TextView {

    /**
     * Tag that marks the wrapper LinearLayout, so a target that is already wrapped can be
     * recognised.
     */
    private static final String BADGE_HOLDER = "badge_holder";

    public BadgeRedView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // FrameLayout params with top-right gravity are set up front, so the gravity and margin
        // setters can cast getLayoutParams and the badge sits at the frame's top right.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
    }

    public void setRedPointTextSize(int sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setRedPointPadding(int left, int top, int right, int bottom) {
        Context c = getContext();
        // Each side is converted from dp to pixels: 4 dp at density 2 becomes 8 px.
        setPadding(GmuUtils.dip2px(c, left), GmuUtils.dip2px(c, top), GmuUtils.dip2px(c, right), GmuUtils.dip2px(c, bottom));
    }

    /**
     * A rounded background of that corner radius (dp) and colour.
     */
    public void setBackground(int radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // The radius is converted from dp, so radius 8 at density 2 is drawn as 16 px.
        drawable.setCornerRadius(GmuUtils.dip2px(getContext(), radiusDp));
        drawable.setColor(color);
        setBackgroundDrawable(drawable);
    }

    public void setBadgeGravity(int gravity) {
        // The cast depends on the FrameLayout params set in the constructor; setLayoutParams then
        // reapplies them so the layout updates.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Margins in pixels.
     */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Unlike the padding and radius setters, these values are not converted from dp.
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    public void setTargetView(View target) {
        // The badge is first detached from whatever frame it is in, since a view can have only one
        // parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        // A target with no parent can't be wrapped, so the badge is left detached.
        if (parent == null) {
            return;
        }
        // If the target is already in a wrapper, its frame holds the wrapper at index 0 and badges
        // after it; those badges are removed and this one is added.
        if (BADGE_HOLDER.equals(parent.getTag())) {
            // already framed: this badge takes the place of the one there
            FrameLayout frame = (FrameLayout) parent.getParent();
            while (frame.getChildCount() > 1) {
                frame.removeViewAt(1);
            }
            frame.addView(this);
            return;
        }
        // The target's index and params are read before removal, so the new frame takes exactly
        // its slot.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        LinearLayout holder = new LinearLayout(getContext());
        holder.setTag(BADGE_HOLDER);
        // Inside the wrapper the target keeps only its width and height; its original params,
        // margins included, go to the frame instead.
        holder.addView(target, new LinearLayout.LayoutParams(params.width, params.height));
        frame.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(this);
        // The frame copies the target's visibility only at wrapping time; later changes to the
        // target don't reach the frame.
        frame.setVisibility(target.getVisibility());
        // The frame is inserted at the target's old index with the target's old params, so
        // siblings keep their order.
        parent.addView(frame, index, params);
    }
}
