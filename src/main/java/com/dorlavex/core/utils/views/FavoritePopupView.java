/*
 * Shows a fixed-size popup of six color radio buttons for one saved item, and pre-checks the
 * button whose background color equals the item's backgroundColor. Picking another button writes
 * that color into the same SavedItem instance, passes it to the listener, and closes the popup.
 * The constructor builds the window and wires the radios, so show or showAsDropDown can be called
 * right after construction. The radio callback, the outside-touch interceptor and the public
 * methods all share the one PopupWindow field.
 */
package com.dorlavex.core.utils.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorlavex.core.R;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.L;

public class FavoritePopupView {

  /**
   * Assign the new color to favorite item
   */
  private RadioGroup.OnCheckedChangeListener onColorSelectedListener = new RadioGroup.OnCheckedChangeListener() {
    // The color is read from the chosen button's background, so each option's background must be a
    // ColorDrawable or the cast throws.
    @Override public void onCheckedChanged(RadioGroup group, final int checkedId) {
      RadioButton rdo = null;

      if (checkedId == R.id.option_color_0) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_0);
      } else if (checkedId == R.id.option_color_1) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_1);
      } else if (checkedId == R.id.option_color_2) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_2);
      } else if (checkedId == R.id.option_color_3) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_3);
      } else if (checkedId == R.id.option_color_4) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_4);
      } else if (checkedId == R.id.option_color_5) {
        rdo = (RadioButton) group.findViewById(R.id.option_color_5);
      }

      ColorDrawable background = (ColorDrawable) rdo.getBackground();
      if (background != null) {
        mSavedItem.backgroundColor = background.getColor();
      }

      // The listener is told before the popup closes, and it receives the same SavedItem object
      // that was passed to the constructor, now changed in place.
      mFavoritePopupViewListener.onUpdatedSaveItem(mSavedItem);
      dismissIfPossible();
    }
  };

  private PopupWindow favoriteItemPopupWindow;
  private SavedItem mSavedItem;
  private FavoritePopupViewListener mFavoritePopupViewListener;

  public interface FavoritePopupViewListener {

    void onUpdatedSaveItem(SavedItem item);
  }

  public FavoritePopupView(Context context, SavedItem item,
                           FavoritePopupViewListener listener) {

    L.log();
    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflate the popup layout
    ViewGroup container = new LinearLayout(context);

    // Passing a LinearLayout parent with attachToRoot false lets the layout's root params resolve
    // without attaching the view anywhere.
    View contentView = inflater.inflate(R.layout.favorite_popup_window_layout, container, false);
    mSavedItem = item;
    mFavoritePopupViewListener = listener;

    // Sizes are given in dp and converted, so the window keeps the same physical size on screens
    // of any density.
    int width = BitmapHelper.dpToPx(context, 320);
    int height = BitmapHelper.dpToPx(context, 170);

    // Creating the PopupWindow
    favoriteItemPopupWindow =
        new PopupWindow(contentView, width, height);
    // Clear the default translucent background
    favoriteItemPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    favoriteItemPopupWindow.setOutsideTouchable(true);
    // ACTION_OUTSIDE reaches this interceptor because the window is outside-touchable; only that
    // event is consumed, and any other touch returns false and goes on to the content.
    favoriteItemPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

      public boolean onTouch (View v, MotionEvent event) {
        boolean touched = false;
        L.log(event.getAction());
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          dismissIfPossible();
          v.performClick();
          touched = true;
        }

        return touched;
      }
    });
    favoriteItemPopupWindow.setFocusable(true);

    initRadios(contentView);
  }

  public void showAsDropDown(View menuView) {
    favoriteItemPopupWindow.showAsDropDown(menuView);
  }

  public void show(View parent) {
    favoriteItemPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

  }

  private void initRadios(View contentView) {

    // Refer the buttons to certain objects
    final RadioButton[] mRadioButtons =
        new RadioButton[] {
            (RadioButton) contentView.findViewById(R.id.option_color_0),
            (RadioButton) contentView.findViewById(R.id.option_color_1),
            (RadioButton) contentView.findViewById(R.id.option_color_2),
            (RadioButton) contentView.findViewById(R.id.option_color_3),
            (RadioButton) contentView.findViewById(R.id.option_color_4),
            (RadioButton) contentView.findViewById(R.id.option_color_5)
        };

    final RadioGroup mRadioGroup = (RadioGroup) contentView.findViewById(R.id.color_container);

    // Matching compares the whole color int, alpha included, so a color that differs only in alpha
    // leaves every button unchecked.
    for (RadioButton radio : mRadioButtons) {
      ColorDrawable drawable = (ColorDrawable) radio.getBackground();
      final int radioColor = drawable.getColor();

      if (mSavedItem.backgroundColor == radioColor) {
        radio.setChecked(true);
      } else {
        radio.setChecked(false);
      }
    }
    // The listener is attached only after the initial checks, so pre-selecting the saved color
    // does not notify the listener or dismiss the popup.
    mRadioGroup.setOnCheckedChangeListener(onColorSelectedListener);
  }

  /**
   * If currently has an {@link PopupWindow} open, dismiss it.
   */
  public void dismissIfPossible() {
    L.log();
    // Calling this before the popup is shown, or after it is already closed, does nothing.
    if (favoriteItemPopupWindow != null && favoriteItemPopupWindow.isShowing()) {
      favoriteItemPopupWindow.dismiss();
    }
  }

  /**
   * Whether the {@link PopupWindow} is currently showing.
   */
  public boolean isShowing() {
    return (favoriteItemPopupWindow == null ? false : favoriteItemPopupWindow.isShowing());
  }

}
