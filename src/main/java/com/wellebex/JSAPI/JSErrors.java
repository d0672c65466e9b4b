package com.wellebex.JSAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes sent to pages, with their texts.
 */
public class JSErrors {

    public static final Map<String, String> ERROR_MAP = new HashMap<String, String>();

    static {
        ERROR_MAP.put("10001", "缺少参数");
        ERROR_MAP.put("10002", "参数错误");
        ERROR_MAP.put("10004", "内部错误");
    }
}
