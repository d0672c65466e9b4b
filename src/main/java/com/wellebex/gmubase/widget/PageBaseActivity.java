/*
 * A GMU page activity. onCreate reads the GMU URL and parameters from the intent, finds the GMU's
 * config (or an empty one), merges the config's inputParams with the given parameters, sets up a
 * PageLayout, then calls two hooks in order: onSetContentView for subclasses to add views, and
 * onInitPage, which by default opens the GMU into the content container. Activity results are
 * forwarded to one registered IActivityEvent.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of a GMU: a header, the content and a footer. By default it opens its GMU's page into the
 * content.
 */
public class PageBaseActivity extends AppCompatActivity {

    /**
     * Listener that receives this activity's onActivityResult calls.
     */
    public interface IActivityEvent {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * The page's layout: header, content (weighted to fill) and footer.
     */
    public static class PageLayout extends LinearLayout {

        /**
         * Header bar; hidden until a page shows it.
         */
        private NavBarLayout mHeader;
        private FrameLayout mContent;
        private FrameLayout mFooter;

        public PageLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            mHeader = new NavBarLayout(context);
            // Hidden by default, so a page without a header gives the content the full height.
            mHeader.setVisibility(View.GONE);
            // 48 dp tall when shown.
            addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, GmuUtils.dip2px(context, 48)));
            mContent = new FrameLayout(context);
            // This id is what onInitPage passes as containerId, so the GMU is placed in this
            // container.
            mContent.setId(R.id.gmu_page_content);
            // Height 0 with weight 1 makes the content fill what the header and footer leave.
            addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            mFooter = new FrameLayout(context);
            // The footer wraps its content, so an empty footer takes no height.
            addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        public NavBarLayout getHeader() {
            return mHeader;
        }

        public ViewGroup getContent() {
            return mContent;
        }

        public ViewGroup getFooter() {
            return mFooter;
        }
    }

    /**
     * Built in onCreate before either hook runs.
     */
    protected PageLayout mLayout;
    /**
     * Never null after onCreate: an empty config stands in when the URL has no match.
     */
    protected GmuConfig mGmuConfig;
    /**
     * The config's inputParams with the intent's parameters merged on top.
     */
    protected JSONObject mInputParam;
    protected String mGmuUrl;
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private IActivityEvent mActivityEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra leaves the URL null, which the config lookup receives as is.
        mGmuUrl = intent.getStringExtra(GmuManager.EXTRA_GMU_URL);
        mGmuConfig = GmuManager.getInstance().getGmuConfigOfUrl(mGmuUrl);
        if (mGmuConfig == null) {
            // A fallback config keeps readInputParam and subclasses from working on a null config.
            mGmuConfig = new GmuConfig(null, null);
        }
        // Runs after the config is set, because the merge starts from the config's inputParams.
        mInputParam = readInputParam(intent.getStringExtra(GmuManager.EXTRA_GMU_PARAMS));
        mLayout = new PageLayout(this);
        setContentView(mLayout);
        // The hooks run after setContentView, so a subclass adds its views to a layout that is
        // already shown, and onInitPage finds the content container in place.
        onSetContentView(this, mLayout);
        onInitPage();
    }

    /**
     * The GMU's inputParams with the params it was opened with on top.
     */
    private JSONObject readInputParam(String params) {
        JSONObject input = new JSONObject();
        try {
            JSONObject defaults = mGmuConfig.getInputParams();
            if (defaults != null) {
                // Copying via toString keeps the merge below from changing the config's own
                // object.
                input = new JSONObject(defaults.toString());
            }
            if (params != null) {
                // Given keys override defaults: defaults {"a":1,"b":2} with params {"b":3} give
                // {"a":1,"b":3}.
                JSONObject given = new JSONObject(params);
                java.util.Iterator<String> keys = given.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    input.put(key, given.get(key));
                }
            }
        } catch (JSONException e) {
            // On a JSON error the merge stops, and what was built so far is returned: malformed
            // params leave only the defaults.
            LogUtils.e("PageBaseActivity", e.getMessage());
        }
        return input;
    }

    /**
     * Hook for subclasses, called after the layout is set and before onInitPage; empty by default.
     */
    protected void onSetContentView(Context context, ViewGroup root) {
    }

    /**
     * Opens this page's GMU into the content.
     */
    protected void onInitPage() {
        try {
            JSONObject params = new JSONObject();
            params.put("containerId", mLayout.getContent().getId());
            params.put("pageid", getClass().getName() + "." + mGmuUrl + "." + hashCode());
            // The intent's extras are passed along to the opened GMU.
            GmuManager.getInstance().openGmu(this, mGmuUrl, params, getIntent().getExtras());
        } catch (JSONException e) {
            LogUtils.e("PageBaseActivity", e.getMessage());
        }
    }

    public Activity getActivity() {
        return this;
    }

    public NavBarLayout getHeader() {
        return mLayout.getHeader();
    }

    /**
     * Default answer to a message: none.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public void setIActivityEvent(IActivityEvent event) {
        mActivityEvent = event;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only when a listener is registered.
        if (mActivityEvent != null) {
            mActivityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }
}
