/*
 * Builds the player's audio renderer list. A MediaCodecAudioRenderer is added first, and unless
 * extension renderers are off, Opus, FLAC and FFmpeg renderers are then loaded by reflection. A
 * missing extension class is skipped silently, while a class that exists but fails to construct
 * aborts with a RuntimeException. In mode 2 the extensions go in front of the built-in renderer,
 * otherwise after it, and they keep the order Opus, FLAC, FFmpeg.
 */
package de.torvatec.connected.lib.audio.player

import android.content.Context
import android.os.Handler
import android.util.Log

import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioRendererEventListener

import com.google.android.exoplayer2.DefaultRenderersFactory

import java.util.ArrayList

/**
 * Custom ExoPlayer renderers factory that builds the audio renderer as a [MediaCodecAudioRenderer]
 * and adds the Opus, FLAC and FFmpeg extension renderers when they are available.
 */
class CustomRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    private val TAG = "CustomRenderersFactory"
    override fun buildAudioRenderers(
        context: Context?,
        drmSessionManager: DrmSessionManager<FrameworkMediaCrypto>?,
        audioProcessors: Array<AudioProcessor>?,
        eventHandler: Handler?,
        eventListener: AudioRendererEventListener?,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>?
    ) {
        // out and audioProcessors are asserted non-null, so a null argument throws
        // NullPointerException before anything is added. The processors are spread into the
        // renderer's vararg parameter.
        out!!.add(
            MediaCodecAudioRenderer(
                context, MediaCodecSelector.DEFAULT,
                drmSessionManager, false, eventHandler, eventListener, AudioCapabilities.getCapabilities(context), *audioProcessors!!
            )
        )
        // 0: extension renderers are off
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return
        }
        // Example: if out was empty, its size is now 1. Any mode other than 0 and 2 inserts the
        // extensions at 1, 2 and 3, behind the built-in renderer. Mode 2 starts at 0 and pushes
        // the built-in renderer to the end.
        var extensionRendererIndex = out.size
        // 2: extension renderers are preferred over the built-in one
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--
        }
        try {
            // Looked up by name, so the app builds and runs without the extension on the
            // classpath.
            val clazz =
                Class.forName("com.google.android.exoplayer2.ext.opus.LibopusAudioRenderer")
            // The constructor must have exactly these three parameter types; otherwise
            // NoSuchMethodException is caught below and rethrown as RuntimeException.
            val constructor = clazz.getConstructor(
                Handler::class.java,
                AudioRendererEventListener::class.java,
                Array<AudioProcessor>::class.java
            )
            // audioProcessors is passed as a single argument that matches the array parameter.
            val renderer = constructor.newInstance(
                eventHandler,
                eventListener,
                audioProcessors
            ) as Renderer
            // The post-increment places the next extension directly after this one.
            out.add(extensionRendererIndex++, renderer)
            Log.i(TAG, "Loaded LibopusAudioRenderer.")
        } catch (e: ClassNotFoundException) {
            // Expected if the app was built without the extension.
        } catch (e: Exception) {
            // The extension is present, but instantiation failed.
            throw RuntimeException("Error instantiating Opus extension", e)
        }
        try {
            val clazz =
                Class.forName("com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer")
            val constructor = clazz.getConstructor(
                Handler::class.java,
                AudioRendererEventListener::class.java,
                Array<AudioProcessor>::class.java
            )
            val renderer = constructor.newInstance(
                eventHandler,
                eventListener,
                audioProcessors
            ) as Renderer
            out.add(extensionRendererIndex++, renderer)
            Log.i(TAG, "Loaded LibflacAudioRenderer.")
        } catch (e: ClassNotFoundException) {
            // Expected if the app was built without the extension.
        } catch (e: Exception) {
            // The extension is present, but instantiation failed.
            throw RuntimeException("Error instantiating FLAC extension", e)
        }
        try {
            val clazz =
                Class.forName("com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer")
            val constructor = clazz.getConstructor(
                Handler::class.java, AudioRendererEventListener::class.java, Array<AudioProcessor>::class.java
            )
            // No increment here, because FFmpeg is inserted last.
            out.add(
                extensionRendererIndex, constructor.newInstance(
                    eventHandler,
                    eventListener,
                    audioProcessors
                ) as Renderer
            )
            Log.i(TAG, "Loaded FfmpegAudioRenderer.")
        } catch (e: ClassNotFoundException) {
            // Expected if the app was built without the extension.
        } catch (e: Exception) {
            // The extension is present, but instantiation failed.
            throw RuntimeException("Error instantiating FFmpeg extension", e)
        }
    }

}
