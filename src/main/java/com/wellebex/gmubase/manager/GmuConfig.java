package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One GMU's config file, with the arguments of the URL that opened it.
 */
public class GmuConfig {

    private JSONObject mJson;
    private JSONObject mArgs;

    public GmuConfig(JSONObject json, JSONObject args) {
        mJson = json == null ? new JSONObject() : json;
        mArgs = args;
    }

    public JSONObject getConfig() {
        JSONObject config = mJson.optJSONObject("config");
        return config == null ? new JSONObject() : config;
    }

    public JSONObject getInputParams() {
        return mJson.optJSONObject("inputParams");
    }

    public JSONObject getStyle() {
        return mJson.optJSONObject("style");
    }

    /**
     * A colour of the style's section, white when it is not set.
     */
    public int getStyleColor(String section, String key) {
        JSONObject style = getStyle();
        JSONObject part = style == null ? null : style.optJSONObject(section);
        String value = part == null ? "" : part.optString(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                // not a colour: the default below
            }
        }
        return Color.WHITE;
    }

    public JSONObject getMainHomepage() {
        return mJson.optJSONObject("homepage");
    }

    public JSONArray getMainMenus() {
        JSONArray menus = mJson.optJSONArray("menus");
        return menus == null ? new JSONArray() : menus;
    }

    /**
     * The Activity class of a native page, null for a web page.
     */
    public String getPageClass() {
        String cls = mJson.optString("class");
        return TextUtils.isEmpty(cls) ? null : cls;
    }

    /**
     * A web page's URL: the URL's startPage argument, else the config's startPage, else its adUrl.
     */
    public String getStartPage() {
        if (mArgs != null && !TextUtils.isEmpty(mArgs.optString("startPage"))) {
            return mArgs.optString("startPage");
        }
        JSONObject config = getConfig();
        if (!TextUtils.isEmpty(config.optString("startPage"))) {
            return config.optString("startPage");
        }
        return config.optString("adUrl");
    }
}
