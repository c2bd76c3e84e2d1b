package com.dorlavex.core;

/**
 * Implemented by the activity that holds the navigation drawer; a feature fragment calls it with
 * its drawer item id so the drawer marks that item as selected.
 */
public interface DrawerAdapterSelectionCallback {
    void setDrawerItemSelection(int drawerItemId);
}
