/*
 * Supplies a string tag; both activities here return their class name.
 */
package com.dorlavex.core.f.shared;

public interface TagListener {
  String onGetTag();
}
