/*
 * Gives typed access to the parts of the exo_simple_player_view layout: the artwork, buffering
 * indicator, content frame, controller placeholder, error text, overlay, shutter and subtitles.
 * The layout is inflated directly into a required parent, and that parent is passed to bind as the
 * root. bind then looks up each child by id in a fixed order. If any child is absent, bind throws
 * a NullPointerException naming the first missing id, so every field of a returned binding is
 * non-null.
 */
package de.torvatec.connected.lib.alexa_in_car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import de.torvatec.connected.lib.alexa_in_car.R;

public final class ExoSimplePlayerViewBinding {
  /**
   * This holds the parent passed to inflate, or whatever view was given to bind, not a view
   * created by this layout alone.
   */
  private final View rootView;

  public final ImageView exoArtwork;

  public final ProgressBar exoBuffering;

  public final AspectRatioFrameLayout exoContentFrame;

  /**
   * Only plain View lookups are needed here and for the shutter, so no cast is applied and any
   * view class is accepted.
   */
  public final View exoControllerPlaceholder;

  public final TextView exoErrorMessage;

  public final FrameLayout exoOverlay;

  public final View exoShutter;

  public final SubtitleView exoSubtitles;

  private ExoSimplePlayerViewBinding(View rootView, ImageView exoArtwork,
      ProgressBar exoBuffering, AspectRatioFrameLayout exoContentFrame,
      View exoControllerPlaceholder, TextView exoErrorMessage,
      FrameLayout exoOverlay, View exoShutter,
      SubtitleView exoSubtitles) {
    this.rootView = rootView;
    this.exoArtwork = exoArtwork;
    this.exoBuffering = exoBuffering;
    this.exoContentFrame = exoContentFrame;
    this.exoControllerPlaceholder = exoControllerPlaceholder;
    this.exoErrorMessage = exoErrorMessage;
    this.exoOverlay = exoOverlay;
    this.exoShutter = exoShutter;
    this.exoSubtitles = exoSubtitles;
  }

  public View getRoot() {
    return rootView;
  }

  public static ExoSimplePlayerViewBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // A null parent is rejected up front because the layout cannot be attached without one, and
    // the parent is the root handed to bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.exo_simple_player_view, parent);
    return bind(parent);
  }

  public static ExoSimplePlayerViewBinding bind(View rootView) {
    int id;
    // A break from any failed lookup skips the constructor call. id then still names the view that
    // was not found, which the message uses.
    missingId: {
      id = R.id.exo_artwork;
      ImageView exoArtwork = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (exoArtwork == null) {
        break missingId;
      }

      id = R.id.exo_buffering;
      ProgressBar exoBuffering = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (exoBuffering == null) {
        break missingId;
      }

      id = R.id.exo_content_frame;
      // A view with this id that is not an AspectRatioFrameLayout throws a ClassCastException here
      // instead of reaching the missing-view message.
      AspectRatioFrameLayout exoContentFrame =
          (AspectRatioFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (exoContentFrame == null) {
        break missingId;
      }

      id = R.id.exo_controller_placeholder;
      View exoControllerPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (exoControllerPlaceholder == null) {
        break missingId;
      }

      id = R.id.exo_error_message;
      TextView exoErrorMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (exoErrorMessage == null) {
        break missingId;
      }

      id = R.id.exo_overlay;
      FrameLayout exoOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (exoOverlay == null) {
        break missingId;
      }

      id = R.id.exo_shutter;
      View exoShutter = ViewBindings.findChildViewById(rootView, id);
      if (exoShutter == null) {
        break missingId;
      }

      id = R.id.exo_subtitles;
      SubtitleView exoSubtitles = (SubtitleView) ViewBindings.findChildViewById(rootView, id);
      if (exoSubtitles == null) {
        break missingId;
      }

      return new ExoSimplePlayerViewBinding((View) rootView, exoArtwork, exoBuffering,
          exoContentFrame, exoControllerPlaceholder, exoErrorMessage, exoOverlay, exoShutter,
          exoSubtitles);
    }
    // This is reached only through a break, and it converts the failed id into its resource name
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
