/*
 * Describes one entry of a navigation drawer: an id, a title, a left drawable resource and one of
 * three view types, with an optional Intent attached afterwards through setIntent.
 */
package com.dorlavex.core.models;

import android.content.Intent;

public class DrawerItem {
    public static final int VIEW_TYPE_SEARCH = 0;
    public static final int VIEW_TYPE_MAIN = 1;
    public static final int VIEW_TYPE_HEADER = 2;
    /**
     * Evaluates to 3, so it stays right only while HEADER is the highest type number.
     */
    public static final int VIEW_TYPE_COUNT = VIEW_TYPE_HEADER + 1;

    public int id = 0;
    public String title;
    public int drawableResourceLeft;
    private Intent intent;
    public int viewType = -1;
    public boolean isDefaultFeature = false;

    public DrawerItem(int id, String title, int drawableResourceLeft,
                      int viewType) {
        this.id = id;
        this.title = title;
        this.drawableResourceLeft = drawableResourceLeft;
        this.viewType = viewType;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
