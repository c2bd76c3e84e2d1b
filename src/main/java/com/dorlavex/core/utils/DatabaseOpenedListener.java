/*
 * Callbacks reporting whether database initialization succeeded or failed.
 */
package com.dorlavex.core.utils;

public interface DatabaseOpenedListener {
    void dbInitializeSuccess();
    void dbInitializeFail();
}
