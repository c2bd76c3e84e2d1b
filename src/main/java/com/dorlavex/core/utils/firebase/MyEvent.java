/*
 * Collects the custom Firebase Analytics event and parameter names used when logging, grouped by
 * screen or feature. The class extends FirebaseAnalytics.Event and its nested class extends
 * FirebaseAnalytics.Param, so the standard Firebase constants are reachable through the same class
 * names alongside the custom ones.
 */
package com.dorlavex.core.utils.firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Every event name here uses only letters, digits and underscores and stays within Firebase's
 * 40-character limit, and new names must keep to the same rules.
 */
public class MyEvent extends FirebaseAnalytics.Event {

    /**
     * The string value, not the constant name, is what gets logged, so changing a value separates
     * its events from those already recorded under the old string.
     */
    public static final String DEEP_LINK_ENTER = "deeplink_enter";

    //region IAB
    public static final String IAB_PURCHASE_RESULT = "iab_purchase_result";
    public static final String IAB_SETUP_RESULT = "iab_setup_result";
    public static final String PURCHASE_STATUS = "purchase_status";
    public static final String CLICK_SEARCH = "click_search";
    public static final String CLICK_REMOVE_AD = "click_removeAd";
    //endregion

    //region Nearme map
    public static final String NEARME_MAP_ENTERED = "nearme_entered";
    /**
     * Success and failure of the same flow are logged as two separate event names rather than one
     * event with a result parameter.
     */
    public static final String NEARME_MAP_RESULT_SUCCEEDED = "nearme_result_success";
    public static final String NEARME_MAP_RESULT_FAILED = "nearme_result_fail";
    //endregion

    //region Route list
    public static final String WIZARD_ROUTE_LIST_ENTERED = "wiz_routelist_entered";
    public static final String WIZARD_ROUTE_LIST_CLICK_ROUTE = "wiz_routelist_click_a_route";
    public static final String WIZARD_ROUTE_LIST_CLICK_ROUTE_PATH = "wiz_routelist_click_routepath";
    //endregion

    //region Directions list
    public static final String WIZARD_DIRECTIONS_CLICK_DIRECTION = "wiz_directions_click_direction";
    //endregion

    //region Stops list
    public static final String WIZARD_STOPS_CLICK_STOP = "wiz_stops_click_stop";
    //endregion

    //region Route detail
    public static final String WIZARD_ROUTE_DETAIL_RESULT_SUCCEEDED = "wiz_route_detail_result_success";
    /**
     * Route detail outcomes likewise use separate success and fail event names.
     */
    public static final String WIZARD_ROUTE_DETAIL_RESULT_FAILED = "wiz_route_detail_result_fail";
    public static final String WIZARD_ROUTE_DETAIL_CLICK_MAXIMIZE = "wiz_route_detail_click_maximize";
    public static final String WIZARD_ROUTE_DETAIL_ROUTE_PATH = "wiz_route_detail_click_routepath";
    public static final String WIZARD_ROUTE_DETAIL_CLICK_RATE_THIS_APP = "wiz_route_detail_rate";
    //endregion

    //region Recents
    public static final String RECENTS_ENTERED = "recents_enter";
    //endregion

    //region Hotstops
    public static final String HOTSTOP_ENTERED = "hotstop_enter";
    public static final String HOTSTOP_CLICK_ADD = "hotstop_click_add";
    public static final String HOTSTOP_ALARM_ADDED = "hotstop_alarm_added";
    //endregion

    //region Share route
    public static final String SHARE_DEEP_LINK = "share_deep_link";
    //endregion

    //region Favorites
    public static final String FAVORITES_ENTERED = "favorites_enter";
    //endregion

    //region Alerts Info Page
    public static final String ALERTS_INFO_ENTERED = "info_enter";
    //endregion

    //region error
    public static final String CRASH_DETECTED = "crash_detected";
    //endregion

    public static final String EMAIL = "email";


    /**
     * Holds the parameter keys placed in the Bundle logged with these events, reachable as
     * MyEvent.MyParam together with the inherited standard Param keys.
     */
    public static class MyParam extends FirebaseAnalytics.Param {
        public static final String STOP_TAG = "stop_tag";
        public static final String ROUTE_TAG = "route_tag";
        public static final String URL = "url";
        public static final String ID = "id";
        public static final String REASON = "reason";
        public static final String AGENCY = "agency";

        //region IAB
        public static final String IAB_SKU = "iab_sku";
        /**
         * The IAB keys here describe an in-app purchase; each stays within Firebase's 40-character
         * limit for parameter names.
         */
        public static final String IAB_ORDER_ID = "iab_order_id";
        public static final String IAB_PURCHASE_STATE = "iab_purchase_state";
        public static final String IAB_PACKAGE_NAME = "iab_package";
        public static final String IAB_APP_STORE_NAME = "iab_appstore";
        public static String IAB_RESULT_CODE = "iab_result_code";
        //endregion


    }

}
