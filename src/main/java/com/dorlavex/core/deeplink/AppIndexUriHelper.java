/*
 * Builds deep links whose path has the form a/<agency>/r/<route>/d/<direction>/s/<stop> or
 * a/<agency>/s/<stop> under a fixed host. The link comes either as an android-app URI that embeds
 * the package name or as a plain http URL string. Most builders put "" in place of a null agency
 * and "0" in place of a null or empty route, direction or stop tag, so every marker in the path is
 * followed by a segment.
 */
package com.dorlavex.core.deeplink;

import android.content.Context;
import android.net.Uri;

import com.dorlavex.core.utils.L;

import java.io.UnsupportedEncodingException;

public class AppIndexUriHelper {


    public static Uri getAppUriForRouteDetail(String agencyTag, String routeTag, String directionTag, String stopTag, Context context) {
        L.log();
        String a = (agencyTag == null) ? "" : agencyTag;
        String r = (routeTag == null || routeTag.isEmpty()) ? "0" : routeTag;
        String d = (directionTag == null || directionTag.isEmpty()) ? "0" : directionTag;
        String s = (stopTag == null || stopTag.isEmpty()) ? "0" : stopTag;
        String deeplinkPath = "a/" + a + "/r/" + r + "/d/" + d + "/s/" + s;
        String urlString = "android-app://" + context.getPackageName() + "/http/transit-app.example/deeplink/" + deeplinkPath;
        L.log(urlString);
        return Uri.parse(urlString);
    }

    public static Uri getAppUriForStopDetail(String agencyTag, String stopTag, Context context) {
        L.log();
        // Tags are joined as given, with no placeholders, so a null tag becomes the text "null" in
        // the path.
        String deeplinkPath = "/a/" + agencyTag + "/s/" + stopTag;
        String urlString = "android-app://" + context.getPackageName() + "/http/transit-app.example/deeplink/" + deeplinkPath;
        L.log(urlString);
        return Uri.parse(urlString);
    }

    /**
     * Uses the same placeholder rules as getAppUriForRouteDetail but returns the plain http
     * string; the context is not read.
     */
    public static String getUrlForRouteDetail(String agencyTag, String routeTag, String directionTag, String stopTag, Context context) throws UnsupportedEncodingException {
        L.log();
        String a = (agencyTag == null) ? "" : agencyTag;
        String r = (routeTag == null || routeTag.equals("")) ? "0" : routeTag;
        String d = (directionTag == null || directionTag.equals("")) ? "0" : directionTag;
        String s = (stopTag == null || stopTag.equals("")) ? "0" : stopTag;
        String deeplinkPath = "a/" + a + "/r/" + r + "/d/" + d + "/s/" + s;
        String urlString = "http://transit-app.example/deeplink/" + deeplinkPath;
        L.log(urlString);
        return urlString;
    }


    public static String getUrlForStopDetail(String agencyTag, String stopTag, Context context) throws UnsupportedEncodingException {
        L.log();
        String a = (agencyTag == null) ? "" : agencyTag;
        String s = (stopTag == null || stopTag.equals("")) ? "0" : stopTag;
        String deeplinkPath = "a/" + a + "/s/" + s;
        String urlString = "http://transit-app.example/deeplink/" + deeplinkPath;
        L.log(urlString);
        return urlString;
    }
}
