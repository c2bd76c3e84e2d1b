/*
 * Builds a single-choice dialog for the route filter keyboard style. The stored style is
 * pre-checked, and tapping a row saves the matching style and tells the listener, so the caller
 * can refresh its input.
 */
package com.dorlavex.core.f.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorlavex.core.utils.KeyboardStyle;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

public class KeyboardStyleAlertDialog {


  private Context mContext;
  private KeyboardStyleChangedListener mKeyboardStyleChangedListener;
  public KeyboardStyleAlertDialog(Context context, KeyboardStyleChangedListener listener) {
    mKeyboardStyleChangedListener = listener;
    mContext = context;
  }
  public AlertDialog getDialog() {
    // The stored style's id is used as the checked row, so ids must match positions in the text
    // array.
    KeyboardStyle selectedKeyboardStyle = SharedPreferenceHelper.getRouteFilterKeyboardType(mContext);
    String[] keyboardStyles = KeyboardStyle.getTextArray();
    return new AlertDialog.Builder(mContext)
        .setTitle("Keyboard Style")
        .setSingleChoiceItems(keyboardStyles, selectedKeyboardStyle.getId(), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            L.log(which);
            // which is the tapped row position, mapped back to a style through the same
            // id-to-position rule.
            KeyboardStyle selectedStyle = KeyboardStyle.getFromId(which);
            SharedPreferenceHelper.saveRouteFilterKeyboardType(mContext, selectedStyle);
            // The listener is called after saving, so it reads the new style; this handler does
            // not dismiss the dialog.
            mKeyboardStyleChangedListener.onKeyboardStyleChanged();
          }
        }).create();
  }
  public interface KeyboardStyleChangedListener {
    void onKeyboardStyleChanged();
  }
}
