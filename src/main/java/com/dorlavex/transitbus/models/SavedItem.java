/*
 * Describes one favorite, either a route with its direction and stop or a stop alone; the K_
 * constants are the provider column names used in queries.
 */
package com.dorlavex.transitbus.models;

public class SavedItem {
	// Column names
	public static final String K_ID = "_id";
	public static final String K_TITLE = "title";
	public static final String K_SAVED_ITEM_TYPE = "saved_item_type";
	public static final String K_ROUTE_TAG = "route_tag";
	public static final String K_DIRECTION_TAG = "direction_tag";
	public static final String K_STOP_TAG = "stop_tag";
	
	public String itemType;
	public String stopTag;
	public String directionTag;
	public String routeTag;
	public String customTitle;
	public int _id;
	
	public SavedItem (){
		
	}

    public void setAsRouteItem(String routeTag, String directionTag, String stopTag, String customTitle){
        this.routeTag = routeTag;
        this.directionTag = directionTag;
        this.stopTag = stopTag;
        this.customTitle = customTitle;
        itemType = "route";
    }

    /**
     * A stop item clears the route and direction tags to empty strings rather than null.
     */
    public void setAsStopItem(String stopTag, String customTitle){
        routeTag = "";
        directionTag = "";
        this.stopTag = stopTag;
        this.customTitle = customTitle;
        itemType = "stop";
    }

	/**
	 * The arguments come in the order route, stop, direction, while setAsRouteItem takes route,
	 * direction, stop, so callers must check the order.
	 */
	public SavedItem(String routeTag, String stopTag, String directionTag,
			String customTitle, String itemType) {

		this.routeTag = routeTag;
		this.directionTag = directionTag;
		this.stopTag = stopTag;
		this.customTitle = customTitle;
		this.itemType = itemType;
	}
}
