/*
 * Every log overload and printStackTrace has an empty body. Calls made from the other helpers
 * therefore produce no output and have no side effects, whatever the argument, null included.
 */
package com.dorlavex.core.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.maps.model.Marker;

//logger

public class L {

    private static void log(String t,String s){
    }

    public static void log(String[] strings){
    }

    public static void log(Cursor c) {
    }

    public static void log(boolean bool){
    }

    public static void log(int num){
    }

    public static void log(String str){
    }

    public static void log() {
    }

    public static void log(Bundle bundle){
    }

    public static void log(SparseArray<Marker> markers) {
    }

    public static void printStackTrace(Exception e){
    }
}
