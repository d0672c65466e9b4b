package com.wellebex.splashlistener;

import com.wellebex.gmubase.widget.CommonSplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A splash listener module as the splash looks it up by name; it records the hooks it is given.
 */
public class MainClass implements CommonSplashActivity.ISplashListener {

    public static final List<String> HOOKS = new ArrayList<String>();

    @Override
    public void beforeCreate() {
        HOOKS.add("beforeCreate");
    }

    @Override
    public void afterCreate() {
        HOOKS.add("afterCreate");
    }

    @Override
    public void beforeDestroy() {
        HOOKS.add("beforeDestroy");
    }

    @Override
    public void afterDestroy() {
        HOOKS.add("afterDestroy");
    }
}
