/*
 * A contract for sharing, either from a single string parameter or from a prepared Intent.
 */
package com.dorlavex.transitbus.shared;

import android.content.Intent;

public interface ShareServiceProcessor{
	public void share(String parameter);
	public void share(Intent intent);
}
