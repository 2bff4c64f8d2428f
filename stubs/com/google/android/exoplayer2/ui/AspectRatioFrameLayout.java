// Stand-in for ExoPlayer 2's ui.AspectRatioFrameLayout, written for this project: a plain view that
// inflates from XML (exo_simple_player_view); the library's binding only finds it by id.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class AspectRatioFrameLayout extends android.widget.FrameLayout {
  public AspectRatioFrameLayout(Context context) { this(context, null); }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
