// Stand-in for ExoPlayer 2's DefaultRenderersFactory, written for this project: only what its
// callers use.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import java.util.ArrayList;

/** Builds the player's renderers; subclasses override the per-type hooks. */
public class DefaultRenderersFactory {

  /** Extension renderers off (1 would add them). */
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;
  /** Extension renderers preferred over the built-in ones. */
  public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

  private final Context context;

  public DefaultRenderersFactory(Context context) {
    this.context = context;
  }

  /** Called by the player when it is created. */
  public Renderer[] createRenderers(Handler eventHandler) {
    ArrayList<Renderer> out = new ArrayList<>();
    buildAudioRenderers(context, null, new AudioProcessor[0], eventHandler, null,
        EXTENSION_RENDERER_MODE_OFF, out);
    return out.toArray(new Renderer[0]);
  }

  /** Adds the audio renderers to {@code out}. */
  protected void buildAudioRenderers(
      Context context,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      AudioProcessor[] audioProcessors,
      Handler eventHandler,
      AudioRendererEventListener eventListener,
      int extensionRendererMode,
      ArrayList<Renderer> out) {
    out.add(new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, drmSessionManager,
        false, eventHandler, eventListener, AudioCapabilities.getCapabilities(context),
        audioProcessors));
  }
}
