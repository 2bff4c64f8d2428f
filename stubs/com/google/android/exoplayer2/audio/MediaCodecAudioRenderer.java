// Stand-in for ExoPlayer 2's audio.MediaCodecAudioRenderer, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/** The platform-codec audio renderer; the stand-in decodes nothing. */
public class MediaCodecAudioRenderer implements Renderer {
  public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler,
      AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
      AudioProcessor... audioProcessors) {}
}
