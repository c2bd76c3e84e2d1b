/*
 * Lets a component ask its host to change the action bar title.
 */
package com.dorlavex.core;

public interface ActionBarCallback {

    void setActionBarTitle(String title);
}
