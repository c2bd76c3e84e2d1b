/*
 * Feeds arrival predictions to a list view, one row per prediction with route label, direction and
 * time. setPredictions swaps in a new list and refreshes the view; getView fills recycled rows and
 * fades the time text when its value changes. Row ids come from the vehicle number so rows can be
 * told apart.
 */
package com.dorlavex.core.f.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.utils.L;

import java.util.ArrayList;
import java.util.List;

public class PredictionAdapter extends BaseAdapter {

  private List<Prediction> predictions = new ArrayList<>();
  private int resource;
  private Context context;

  public PredictionAdapter(Context context,
                           int resource,
                           List<Prediction> data) {
    L.log();
    this.resource = resource;
    this.context = context;
    setPredictions(data);
  }

  /**
   * A null list is ignored, keeping the current rows; otherwise the given list is kept as passed
   * and the view refreshed.
   */
  public void setPredictions(List<Prediction> predictions) {
    L.log();
    if (predictions != null) {
      this.predictions = predictions;
      notifyDataSetChanged();
    }
  }
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;

    if (v == null) {
      LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so the row's layout parameters come from the list when it
      // attaches the view.
      v = vi.inflate(resource, null);
    }

    TextView textViewRoute = (TextView) v.findViewById(R.id.textViewRoute);
    TextView textViewSummary = (TextView) v.findViewById(R.id.textViewDescription);
    TextView textViewTime = (TextView) v.findViewById(R.id.textViewTime);

    Prediction prediction = getItem(position);

    String predRouteTitle = prediction.routeTitle;
    String predRouteTag = prediction.routeTag;
    // A non-empty branch wins; otherwise the shorter of title and tag is shown, with ties going to
    // the title.
    if (prediction.branch != null && prediction.branch.length() > 0)
      textViewRoute.setText(prediction.branch);
    else {
      String content;
      if (predRouteTag != null && predRouteTitle != null) {
        // Title Downtown (8 chars) and tag 12 (2 chars) give 12; with only one of them set, that
        // one is shown.
        if (predRouteTitle.length() <= predRouteTag.length()) {
          content = predRouteTitle;
        } else {
          content = predRouteTag;
        }
      } else if (predRouteTag == null) {
        content = predRouteTitle;
      } else {
        content = predRouteTag;
      }
      textViewRoute.setText(content);
    }
    textViewSummary.setText(prediction.directionTitle);
    // Zero minutes reads due, any other value N reads Nmin, for example 5 gives 5min.
    if (prediction.minutes.equals("0")) {
      final String newValue = "due";
      // A recycled row already showing the same value is set directly, so only a changed value
      // gets the fade.
      if (textViewTime.getText().equals(newValue)) {
        textViewTime.setText("due");
      } else {
        animateToNewValue(textViewTime, newValue);
      }
    } else {
      final String newValue = prediction.minutes + "min";
      if (textViewTime.getText().equals(newValue)) {
        textViewTime.setText(newValue);
      } else {
        animateToNewValue(textViewTime, newValue);
      }
    }
    return v;
  }

  /**
   * Both fades start together and last 500 ms; the text is replaced only when the set ends, so the
   * old value stays visible until then.
   */
  private void animateToNewValue(final TextView textView,
                                 final String newValue) {
    AnimationSet animation = new AnimationSet(true);
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(500);
    animation.addAnimation(fadeOut);
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(500);
    animation.addAnimation(fadeIn);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        textView.setText(newValue);
      }
    });
    textView.startAnimation(animation);
  }

  @Override
  public Prediction getItem(int position) {
    return predictions.get(position);
  }

  @Override
  public int getCount() {
    return predictions.size();
  }

  @Override
  public long getItemId(int position) {
    // Returns -1 when the vehicle is null or not a whole number, for example a vehicle of 1234
    // gives 1234 and A12 gives -1.
    long result = -1;
    String vehicle = getItem(position).vehicle;
    if (vehicle != null) try {
      result = Long.parseLong(vehicle);
    } catch (NumberFormatException e) {
    }
    return result;
  }

}
