/*
 * Bottom share sheet: setTitle and addActionItem only record state, and show builds a fresh Dialog
 * from it, with a title, a GridView that ItemAdapter fills from mItems and a cancel button that
 * dismisses. Tapping a cell runs that item's own listener, found by grid position. Call setTitle
 * and addActionItem before show, since nothing tells the grid later that mItems changed.
 */
package com.wellebex.sharegmu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.sharegmu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 底部弹出的分享框：标题、图标加名称的渠道格子、取消按钮
 */
public class ActionSheetDialog {

    private Context mContext;
    private Dialog mDialog;
    private String mTitle;
    private List<ActionItem> mItems = new ArrayList<ActionItem>();

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.hlsdg_share_dialog, null);
        ((TextView) view.findViewById(R.id.share_title)).setText(mTitle);
        GridView gridView = (GridView) view.findViewById(R.id.share_gridView);
        gridView.setAdapter(new ItemAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The sheet stays open after a tap; a listener that should close it must call
                // dismiss itself.
                mItems.get(position).mListener.onClick(v);
            }
        });
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mDialog = new Dialog(mContext);
        // Must precede setContentView, or the platform throws.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        // Transparent window background so only the inflated layout's own background shows, then
        // full width and pinned to the bottom edge.
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
    }

    public boolean isShowing() {
        // False before the first show, as mDialog is still null.
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * An inner, non-static class, so items are created through a dialog instance, e.g. sheet.new
     * ActionItem(name, icon, index, listener).
     */
    public class ActionItem {
        private String mName;
        private int mIcon;
        private int mIndex;
        private View.OnClickListener mListener;

        public ActionItem(String name, int icon, int index, View.OnClickListener listener) {
            mName = name;
            mIcon = icon;
            mIndex = index;
            mListener = listener;
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The caller's mIndex is reported as the row id, not the position; the click handler
            // itself goes by position.
            return mItems.get(position).mIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.hlsdg_share_diaglog_gridview_item, parent, false);
            }
            // Recycled cells are rebound in full, icon and name, so no stale values remain.
            ActionItem item = mItems.get(position);
            ((ImageView) convertView.findViewById(R.id.itemImage)).setImageResource(item.mIcon);
            ((TextView) convertView.findViewById(R.id.itemName)).setText(item.mName);
            return convertView;
        }
    }
}
