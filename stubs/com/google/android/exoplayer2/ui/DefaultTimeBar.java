// Stand-in for ExoPlayer 2's ui.DefaultTimeBar, written for this project: a plain view that
// inflates from XML (exo_playback_control_view); the library's binding only finds it by id.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class DefaultTimeBar extends android.view.View {
  public DefaultTimeBar(Context context) { this(context, null); }

  public DefaultTimeBar(Context context, AttributeSet attrs) { super(context, attrs); }
}
