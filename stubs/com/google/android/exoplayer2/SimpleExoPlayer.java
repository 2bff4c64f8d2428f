// Stand-in for ExoPlayer 2's SimpleExoPlayer, written for this project: a plain media engine, not
// a decoder. It reads each window's media through its source's data sources and lets the position
// run with the clock over what was read, counting bytes as media time at a nominal bitrate.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. Call it on the looper it was created on, where its events arrive too. Windows are
 * the children of a prepared {@link ConcatenatingMediaSource} (which may change while playing), or
 * the one prepared source. A loading thread prepares each window's source and reads its media,
 * ahead of the position as far as the load control allows.
 */
public class SimpleExoPlayer implements ExoPlayer {

  /** Loaded bytes count as media time at this rate (128 kbit/s). */
  public static final long NOMINAL_BYTES_PER_SECOND = 16_000;

  private static final long TICK_MS = 50;
  private static final long LOAD_WAIT_MS = 20;
  private static final MediaSource.SourceInfoRefreshListener CHILD_LISTENER = (s, t, m) -> {};

  /** One window. Its source and period are touched by the loading thread only. */
  private static final class Window {
    final MediaSource source;
    boolean prepared;
    MediaPeriod period;
    volatile long bytes;
    volatile boolean ended;
    volatile boolean failed;
    volatile boolean discarded;
    Metadata header;
    boolean headerKnown;

    Window(MediaSource source) {
      this.source = source;
    }

    long loadedUs() {
      return bytes * 1_000_000 / NOMINAL_BYTES_PER_SECOND;
    }

    long durationUs() {
      // The duration stays C.TIME_UNSET until the whole window has been read, and is then its
      // bytes at the nominal rate; ExoPlayer takes window durations from the timeline its media
      // source reports.
      return ended ? loadedUs() : C.TIME_UNSET;
    }
  }

  private final Handler handler;
  private final DefaultLoadControl loadControl;
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
  private final Object loaderLock = new Object();
  private final ArrayDeque<Runnable> loaderTasks = new ArrayDeque<>();
  private final Runnable tick = this::tick;
  private final MediaSource.SourceInfoRefreshListener refreshListener;

  private volatile List<Window> windows = Collections.emptyList();
  private volatile int currentIndex;
  private volatile long positionUs;
  private volatile long clockMs;
  private volatile int state = STATE_IDLE;
  private volatile boolean playWhenReady;
  private volatile boolean released;
  private volatile MediaSource topSource;
  private boolean rebuffering;
  private MetadataOutput metadataOutput;
  private int reportedState = STATE_IDLE;
  private boolean reportedPlayWhenReady;
  private Window tracksWindow;
  private Metadata tracksMetadata;

  /**
   * The track selector is ignored and the renderers built here are dropped, so nothing is decoded
   * or played out; ExoPlayer gives both to its internal player, which selects tracks and feeds
   * samples to the renderers.
   */
  protected SimpleExoPlayer(DefaultRenderersFactory renderersFactory,
      DefaultTrackSelector trackSelector, DefaultLoadControl loadControl, Looper looper) {
    this.handler = new Handler(looper);
    this.loadControl = loadControl;
    renderersFactory.createRenderers(handler);
    refreshListener = (source, timeline, manifest) -> handler.post(() -> {
      if (source == topSource) {
        syncWindows(Player.TIMELINE_CHANGE_REASON_DYNAMIC);
      }
    });
    Thread loader = new Thread(this::loadLoop, "ExoPlayer:Loader");
    loader.setDaemon(true);
    loader.start();
  }

  public void setMetadataOutput(MetadataOutput output) {
    metadataOutput = output;
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void prepare(MediaSource mediaSource) {
    stopInternal(true, false);
    topSource = mediaSource;
    state = STATE_BUFFERING;
    rebuffering = false;
    if (mediaSource instanceof ConcatenatingMediaSource) {
      mediaSource.prepareSource(this, true, refreshListener);
      syncWindows(TIMELINE_CHANGE_REASON_PREPARED);
    } else {
      windows = Collections.singletonList(new Window(mediaSource));
      fireTimelineChanged(TIMELINE_CHANGE_REASON_PREPARED);
    }
    reportState();
    scheduleTick();
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    syncClock();
    this.playWhenReady = playWhenReady;
    reportState();
    scheduleTick();
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public boolean isPlaying() {
    return state == STATE_READY && playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    seekTo(currentIndex, positionMs);
  }

  /** Throws {@link IllegalStateException} for a window the timeline does not have. */
  @Override
  public void seekTo(int windowIndex, long positionMs) {
    List<Window> ws = windows;
    if (windowIndex < 0 || (!ws.isEmpty() && windowIndex >= ws.size())) {
      // This is a plain IllegalStateException here; ExoPlayer throws IllegalSeekPositionException,
      // a subclass of it, so code that catches that subclass catches nothing from this stub.
      throw new IllegalStateException("Illegal seek position: window " + windowIndex);
    }
    syncClock();
    currentIndex = windowIndex;
    positionUs = Math.max(0, C.msToUs(positionMs));
    if (state != STATE_IDLE) {
      state = STATE_BUFFERING;
      rebuffering = false;
    }
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    }
    reportTracks();
    reportState();
    scheduleTick();
  }

  /** Releases the media; with {@code reset} also forgets the timeline and position. */
  @Override
  public void stop(boolean reset) {
    stopInternal(reset, true);
    reportState();
  }

  @Override
  public void release() {
    stopInternal(true, false);
    released = true;
    handler.removeCallbacksAndMessages(null);
    wakeLoader();
  }

  @Override
  public Timeline getCurrentTimeline() {
    List<Window> ws = windows;
    long[] durationsUs = new long[ws.size()];
    for (int i = 0; i < durationsUs.length; i++) {
      durationsUs[i] = ws.get(i).durationUs();
    }
    return new Timeline() {
      @Override
      public int getWindowCount() {
        return durationsUs.length;
      }

      @Override
      public int getPeriodCount() {
        return durationsUs.length;
      }

      @Override
      public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        // setIds is ignored, and only the window index and duration are filled in; ExoPlayer's
        // Period also carries the period's ids and offsets.
        period.windowIndex = periodIndex;
        period.durationUs = durationsUs[periodIndex];
        return period;
      }
    };
  }

  @Override
  public int getCurrentPeriodIndex() {
    return currentIndex;
  }

  @Override
  public int getCurrentWindowIndex() {
    return currentIndex;
  }

  @Override
  public long getDuration() {
    Window w = currentWindow();
    return w == null ? C.TIME_UNSET : C.usToMs(w.durationUs());
  }

  @Override
  public long getCurrentPosition() {
    return C.usToMs(currentPositionUs());
  }

  @Override
  public long getBufferedPosition() {
    Window w = currentWindow();
    return w == null ? 0 : C.usToMs(Math.max(w.loadedUs(), positionUs));
  }

  // Playback, on the looper.

  private Window currentWindow() {
    List<Window> ws = windows;
    int index = currentIndex;
    return index < ws.size() ? ws.get(index) : null;
  }

  /** The position now, with the time since the last clock sync while playing. */
  private long currentPositionUs() {
    long position = positionUs;
    Window w = currentWindow();
    if (state == STATE_READY && playWhenReady && w != null) {
      long elapsedUs = (SystemClock.elapsedRealtime() - clockMs) * 1000;
      position = Math.max(position, Math.min(position + elapsedUs, w.loadedUs()));
    }
    return position;
  }

  private void syncClock() {
    positionUs = currentPositionUs();
    clockMs = SystemClock.elapsedRealtime();
  }

  private void scheduleTick() {
    handler.removeCallbacks(tick);
    handler.post(tick);
    wakeLoader();
  }

  private void tick() {
    handler.removeCallbacks(tick);
    if (released || state == STATE_IDLE || state == STATE_ENDED) {
      return;
    }
    syncClock();
    List<Window> ws = windows;
    if (ws.isEmpty()) {
      state = STATE_ENDED;
      reportState();
      return;
    }
    Window w = ws.get(currentIndex);
    if (w.ended && positionUs >= w.loadedUs()) {
      if (currentIndex + 1 >= ws.size()) {
        state = STATE_ENDED;
        reportState();
        return;
      }
      currentIndex++;
      positionUs = 0;
      w = ws.get(currentIndex);
      for (EventListener listener : listeners) {
        listener.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
      }
    }
    long bufferedUs = w.loadedUs() - positionUs;
    if (state == STATE_READY && !w.ended && bufferedUs <= 0) {
      state = STATE_BUFFERING;
      rebuffering = true;
    } else if (state == STATE_BUFFERING
        && (w.ended || loadControl.shouldStartPlayback(bufferedUs, 1f, rebuffering))) {
      state = STATE_READY;
      rebuffering = false;
    }
    reportTracks();
    reportState();
    handler.postDelayed(tick, TICK_MS);
  }

  /** Makes the windows follow the children of the prepared concatenation. */
  private void syncWindows(int reason) {
    ConcatenatingMediaSource concatenation = (ConcatenatingMediaSource) topSource;
    List<Window> old = windows;
    List<Window> next = new ArrayList<>();
    synchronized (concatenation) {
      for (int i = 0; i < concatenation.getSize(); i++) {
        MediaSource child = concatenation.getMediaSource(i);
        Window match = null;
        for (Window w : old) {
          if (w.source == child && !next.contains(w)) {
            match = w;
            break;
          }
        }
        next.add(match != null ? match : new Window(child));
      }
    }
    if (next.equals(old) && reason == TIMELINE_CHANGE_REASON_DYNAMIC) {
      return;
    }
    syncClock();
    Window current = currentWindow();
    for (Window w : old) {
      if (!next.contains(w)) {
        discard(w);
      }
    }
    int index = next.indexOf(current);
    if (index < 0) {
      index = Math.max(0, Math.min(currentIndex, next.size() - 1));
      positionUs = 0;
    }
    currentIndex = index;
    windows = Collections.unmodifiableList(next);
    fireTimelineChanged(reason);
    if (state != STATE_IDLE) {
      scheduleTick();
    }
  }

  private void fireTimelineChanged(int reason) {
    Timeline timeline = getCurrentTimeline();
    for (EventListener listener : listeners) {
      listener.onTimelineChanged(timeline, null, reason);
    }
  }

  private void stopInternal(boolean reset, boolean notify) {
    syncClock();
    for (Window w : windows) {
      discard(w);
    }
    MediaSource source = topSource;
    if (source instanceof ConcatenatingMediaSource) {
      source.releaseSource(refreshListener);
    }
    topSource = null;
    state = STATE_IDLE;
    handler.removeCallbacks(tick);
    if (reset) {
      boolean hadWindows = !windows.isEmpty();
      windows = Collections.emptyList();
      currentIndex = 0;
      positionUs = 0;
      tracksWindow = null;
      if (notify && hadWindows) {
        fireTimelineChanged(TIMELINE_CHANGE_REASON_RESET);
      }
    }
  }

  private void discard(Window w) {
    if (w.discarded) {
      return;
    }
    w.discarded = true;
    synchronized (loaderLock) {
      loaderTasks.add(() -> {
        if (w.period != null) {
          w.source.releasePeriod(w.period);
          w.period = null;
        }
        if (w.prepared) {
          w.prepared = false;
          w.source.releaseSource(CHILD_LISTENER);
        }
      });
      loaderLock.notifyAll();
    }
  }

  private void reportState() {
    int s = state;
    boolean pwr = playWhenReady;
    if (s != reportedState || pwr != reportedPlayWhenReady) {
      reportedState = s;
      reportedPlayWhenReady = pwr;
      for (EventListener listener : listeners) {
        listener.onPlayerStateChanged(pwr, s);
      }
    }
  }

  /** Reports the current window's track, with the metadata of its ID3 header if it has one. */
  private void reportTracks() {
    Window w = currentWindow();
    if (w == null || (w == tracksWindow && w.header == tracksMetadata)) {
      return;
    }
    tracksWindow = w;
    tracksMetadata = w.header;
    Format format = new Format(w.header);
    TrackSelectionArray selections = new TrackSelectionArray(new TrackSelection() {
      @Override
      public int length() {
        return 1;
      }

      @Override
      public Format getFormat(int index) {
        return format;
      }
    });
    for (EventListener listener : listeners) {
      listener.onTracksChanged(new TrackGroupArray(1), selections);
    }
  }

  /** The first ID3 tag at the start of a window is its header; later ones go to the output. */
  private void onMetadataLoaded(Window w, List<Metadata> tags, boolean atStart) {
    if (w.discarded) {
      return;
    }
    for (Metadata tag : tags) {
      if (atStart && !w.headerKnown) {
        w.headerKnown = true;
        w.header = tag;
        if (w == currentWindow()) {
          reportTracks();
        }
      } else if (metadataOutput != null) {
        metadataOutput.onMetadata(tag);
      }
    }
  }

  private void onLoadError(Window w, Throwable error) {
    if (w.discarded || released) {
      return;
    }
    stopInternal(false, false);
    ExoPlaybackException exception = new ExoPlaybackException(error);
    for (EventListener listener : listeners) {
      listener.onPlayerError(exception);
    }
    reportState();
  }

  // Loading, on the loading thread.

  private void wakeLoader() {
    synchronized (loaderLock) {
      loaderLock.notifyAll();
    }
  }

  private void loadLoop() {
    byte[] buffer = new byte[loadControl.getAllocator().getIndividualAllocationLength()];
    while (true) {
      Runnable task;
      synchronized (loaderLock) {
        task = loaderTasks.poll();
        if (task == null && released) {
          return;
        }
      }
      if (task != null) {
        task.run();
        continue;
      }
      Window w = null;
      int index = 0;
      long aheadUs = 0;
      int s = state;
      if (s == STATE_BUFFERING || s == STATE_READY) {
        List<Window> ws = windows;
        for (int i = currentIndex; i < ws.size(); i++) {
          Window candidate = ws.get(i);
          if (candidate.discarded || candidate.failed) {
            break;
          }
          aheadUs += Math.max(0,
              candidate.loadedUs() - (i == currentIndex ? currentPositionUs() : 0));
          if (!candidate.ended) {
            w = candidate;
            index = i;
            break;
          }
        }
      }
      if (w == null || !loadControl.shouldContinueLoading(aheadUs, 1f)) {
        synchronized (loaderLock) {
          if (loaderTasks.isEmpty() && !released) {
            try {
              loaderLock.wait(LOAD_WAIT_MS);
            } catch (InterruptedException e) {
              return;
            }
          }
        }
        continue;
      }
      try {
        load(w, index, buffer);
      } catch (Throwable e) {
        Window failed = w;
        failed.failed = true;
        handler.post(() -> onLoadError(failed, e));
      }
    }
  }

  private void load(Window w, int index, byte[] buffer) throws Exception {
    if (w.period == null) {
      w.prepared = true;
      // The player prepares each window's source itself, one child at a time, on the loading
      // thread; ExoPlayer prepares only the top-level source, and a concatenation prepares its own
      // children.
      w.source.prepareSource(this, w.source == topSource, CHILD_LISTENER);
      w.source.maybeThrowSourceInfoRefreshError();
      w.period = w.source.createPeriod(new MediaSource.MediaPeriodId(index),
          loadControl.getAllocator());
    }
    boolean atStart = w.bytes == 0;
    int read = w.period.read(buffer, 0, buffer.length);
    List<Metadata> tags = w.period.pollMetadata();
    if (read == C.RESULT_END_OF_INPUT) {
      w.ended = true;
    } else {
      w.bytes += read;
    }
    if (!tags.isEmpty()) {
      handler.post(() -> onMetadataLoaded(w, tags, atStart));
    }
  }
}
