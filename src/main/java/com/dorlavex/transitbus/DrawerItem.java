/*
 * Holds one navigation drawer row as public fields: view type, title, id, left icon resource,
 * default-feature flag and an optional intent.
 */
package com.dorlavex.transitbus;

import android.content.Intent;

public class DrawerItem {

	/**
	 * The view types run from 101 to 104; each row's viewType holds one of them.
	 */
	public static final int VIEW_TYPE_MAIN = 102;
    public static final int VIEW_TYPE_SAVED = 103;
    public static final int VIEW_TYPE_HEADER = 104;
	public static final int VIEW_TYPE_SEARCH = 101;

    public int viewType;
	public String title;
	public int id = 0;
	public int drawableResourceLeft;
	/**
	 * Stays false until the code building the rows sets it.
	 */
	public boolean isDefaultFeature = false;
	public Intent intent;

    public DrawerItem(int id, String title, int drawableLeftResource, int viewType) {
		super();
		this.id = id;
		this.title = title;
		this.drawableResourceLeft = drawableLeftResource;
		this.viewType = viewType;
	}

    public void setIntent(Intent intent) {
		this.intent = intent;
	}

}
