/*
 * Gives typed access to the views of the exo_playback_control_view layout: the position and
 * duration texts, the time bar, and the transport, repeat and shuffle buttons. inflate builds the
 * layout without attaching it, optionally adds it to the parent, then passes the root to bind.
 * bind looks up each child by id in a fixed order. Every child is required: the first one not
 * found ends the lookup, and bind throws a NullPointerException carrying that id's resource name,
 * so a partly filled binding is never returned.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoPlaybackControlViewBinding {
  /**
   * bind casts the root to LinearLayout, so a root of any other class fails with a
   * ClassCastException instead of the missing-view error.
   */
  private final LinearLayout rootView;

  public final TextView exoDuration;

  public final ImageButton exoFfwd;

  public final ImageButton exoNext;

  public final ImageButton exoPause;

  public final ImageButton exoPlay;

  public final TextView exoPosition;

  public final ImageButton exoPrev;

  public final DefaultTimeBar exoProgress;

  public final ImageButton exoRepeatToggle;

  public final ImageButton exoRew;

  public final ImageButton exoShuffle;

  private ExoPlaybackControlViewBinding(LinearLayout rootView,
      TextView exoDuration, ImageButton exoFfwd, ImageButton exoNext,
      ImageButton exoPause, ImageButton exoPlay, TextView exoPosition,
      ImageButton exoPrev, DefaultTimeBar exoProgress,
      ImageButton exoRepeatToggle, ImageButton exoRew,
      ImageButton exoShuffle) {
    this.rootView = rootView;
    this.exoDuration = exoDuration;
    this.exoFfwd = exoFfwd;
    this.exoNext = exoNext;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoRew = exoRew;
    this.exoShuffle = exoShuffle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The parent is null here, so no parent layout params are generated and nothing is attached.
   */
  public static ExoPlaybackControlViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ExoPlaybackControlViewBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.exo_playback_control_view, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ExoPlaybackControlViewBinding bind(View rootView) {
    int id;
    // Any break jumps past the return to the error path below. By then id still holds the id of
    // the lookup that failed, which is how the message names the right view.
    missingId: {
      id = R.id.exo_duration;
      TextView exoDuration = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_ffwd;
      ImageButton exoFfwd = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = R.id.exo_next;
      ImageButton exoNext = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = R.id.exo_pause;
      ImageButton exoPause = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoPause == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton exoPlay = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoPlay == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_prev;
      ImageButton exoPrev = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      // The cast assumes the view with this id is a DefaultTimeBar; a view of another class throws
      // a ClassCastException rather than being reported as missing.
      DefaultTimeBar exoProgress = (DefaultTimeBar) ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_repeat_toggle;
      ImageButton exoRepeatToggle = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatToggle == null) {
        break missingId;
      }

      id = R.id.exo_rew;
      ImageButton exoRew = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      id = R.id.exo_shuffle;
      ImageButton exoShuffle = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (exoShuffle == null) {
        break missingId;
      }

      return new ExoPlaybackControlViewBinding((LinearLayout) rootView, exoDuration, exoFfwd,
          exoNext, exoPause, exoPlay, exoPosition, exoPrev, exoProgress, exoRepeatToggle, exoRew,
          exoShuffle);
    }
    // getResourceName turns the numeric id into its readable package, type and name form, so the
    // message points at the layout entry rather than at a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
