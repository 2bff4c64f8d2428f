/*
 * Wraps the root view of the exo_list_divider layout; it binds no child views, so the binding only
 * exposes that root.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoListDividerBinding {
  private final View rootView;

  private ExoListDividerBinding(View rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ExoListDividerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ExoListDividerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The view is inflated against the parent without attaching it, so the parent still supplies
    // its layout params. It is added by hand below, and attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.exo_list_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ExoListDividerBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ExoListDividerBinding((View) rootView);
  }
}
