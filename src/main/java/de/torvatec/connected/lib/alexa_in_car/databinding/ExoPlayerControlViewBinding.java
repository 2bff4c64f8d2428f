/*
 * Binds the exo_player_control_view layout by inflating it directly into a required parent. The
 * parent, not a separate inflated view, becomes the binding's root.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoPlayerControlViewBinding {
  private final View rootView;

  private ExoPlayerControlViewBinding(View rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ExoPlayerControlViewBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // The parent must be non-null because the content is attached to it and it is then passed to
    // bind as the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.exo_player_control_view, parent);
    return bind(parent);
  }

  public static ExoPlayerControlViewBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ExoPlayerControlViewBinding((View) rootView);
  }
}
