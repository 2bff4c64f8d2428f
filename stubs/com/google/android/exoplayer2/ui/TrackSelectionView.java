// Stand-in for ExoPlayer 2's ui.TrackSelectionView, written for this project: a plain view that
// inflates from XML (exo_track_selection_dialog); the library's binding only finds it by id.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TrackSelectionView extends android.widget.LinearLayout {
  public TrackSelectionView(Context context) { this(context, null); }

  public TrackSelectionView(Context context, AttributeSet attrs) { super(context, attrs); }
}
