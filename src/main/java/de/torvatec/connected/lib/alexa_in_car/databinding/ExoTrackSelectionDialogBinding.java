/*
 * Binds the exo_track_selection_dialog layout, a ScrollView root holding a single required
 * TrackSelectionView. inflate creates the root without attaching it, optionally adds it to the
 * parent, then calls bind. bind throws a NullPointerException naming the id if the child is
 * absent.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.TrackSelectionView;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoTrackSelectionDialogBinding {
  /**
   * The root is typed as ScrollView because bind casts it. Any other root class fails with a
   * ClassCastException.
   */
  private final ScrollView rootView;

  public final TrackSelectionView exoTrackSelectionView;

  private ExoTrackSelectionDialogBinding(ScrollView rootView,
      TrackSelectionView exoTrackSelectionView) {
    this.rootView = rootView;
    this.exoTrackSelectionView = exoTrackSelectionView;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static ExoTrackSelectionDialogBinding inflate(LayoutInflater inflater) {
    // With no parent given, the root gets no parent layout params and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  public static ExoTrackSelectionDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.exo_track_selection_dialog, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ExoTrackSelectionDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.exo_track_selection_view;
      TrackSelectionView exoTrackSelectionView =
          (TrackSelectionView) ViewBindings.findChildViewById(rootView, id);
      if (exoTrackSelectionView == null) {
        break missingId;
      }

      // This is reached only once the child lookup succeeded, so exoTrackSelectionView is never
      // null in a returned binding.
      return new ExoTrackSelectionDialogBinding((ScrollView) rootView, exoTrackSelectionView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
