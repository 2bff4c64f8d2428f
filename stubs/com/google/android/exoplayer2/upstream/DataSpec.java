// Stand-in for ExoPlayer 2's upstream.DataSpec, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Which data to read: here always a whole resource from its start. */
public final class DataSpec {
  public final Uri uri;

  public DataSpec(Uri uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + "]";
  }
}
