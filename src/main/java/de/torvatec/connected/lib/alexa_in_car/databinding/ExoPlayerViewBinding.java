/*
 * Binds the exo_player_view layout, inflating it straight into a required parent. That parent is
 * what getRoot returns.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoPlayerViewBinding {
  private final View rootView;

  private ExoPlayerViewBinding(View rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ExoPlayerViewBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, so bind receives the parent itself
    // rather than a newly created root.
    inflater.inflate(R.layout.exo_player_view, parent);
    return bind(parent);
  }

  public static ExoPlayerViewBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ExoPlayerViewBinding((View) rootView);
  }
}
