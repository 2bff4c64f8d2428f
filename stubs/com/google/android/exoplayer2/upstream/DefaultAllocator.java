// Stand-in for ExoPlayer 2's upstream.DefaultAllocator, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator implements Allocator {
  private final int individualAllocationSize;

  public DefaultAllocator(int individualAllocationSize) {
    if (individualAllocationSize <= 0) {
      throw new IllegalArgumentException("individualAllocationSize must be positive");
    }
    this.individualAllocationSize = individualAllocationSize;
  }

  @Override
  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
