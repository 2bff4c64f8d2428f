// Stand-in for ExoPlayer 2's ui.PlayerNotificationManager, written for this project: only what the
// library's AudioPlayerNotificationManager and PlayerService call or override.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts a media-style notification for the attached player and keeps it up to date with the
 * player's state. Its buttons send broadcasts back to a receiver registered while the notification
 * shows; play, pause and seeks go through the {@link ControlDispatcher}, custom actions to the
 * {@link CustomActionReceiver}.
 */
public class PlayerNotificationManager {

  /** Supplies the notification's content for the player's current item. */
  public interface MediaDescriptionAdapter {
    String getCurrentContentTitle(Player player);

    String getCurrentContentText(Player player);

    PendingIntent createCurrentContentIntent(Player player);

    /** Returns the icon now, or null and hands it to {@code callback} once it is loaded. */
    Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
  }

  /** Offers actions of its own beside the playback ones and handles their broadcasts. */
  public interface CustomActionReceiver {
    /** Called once; each action's intent action must equal its key to reach onCustomAction. */
    Map<String, NotificationCompat.Action> createCustomActions(Context context);

    /** The keys of createCustomActions to show for this player, in order. */
    List<String> getCustomActions(Player player);

    void onCustomAction(Player player, String action, Intent intent);
  }

  /** Told when the notification is first posted and when it goes away. */
  public interface NotificationListener {
    void onNotificationStarted(int notificationId, Notification notification);

    void onNotificationCancelled(int notificationId);
  }

  /** Delivers a large icon that was loaded asynchronously; stale callbacks are ignored. */
  public final class BitmapCallback {
    private final int tag;

    private BitmapCallback(int tag) {
      this.tag = tag;
    }

    public void onBitmap(Bitmap bitmap) {
      if (bitmap != null) {
        handler.post(() -> {
          if (player != null && tag == iconTag && notificationStarted) {
            post(createNotification(player, bitmap));
          }
        });
      }
    }
  }

  public static final String ACTION_PLAY = "com.google.android.exoplayer.play";
  public static final String ACTION_PAUSE = "com.google.android.exoplayer.pause";
  public static final String ACTION_PREVIOUS = "com.google.android.exoplayer.prev";
  public static final String ACTION_NEXT = "com.google.android.exoplayer.next";
  public static final String ACTION_REWIND = "com.google.android.exoplayer.rewind";
  public static final String ACTION_FAST_FORWARD = "com.google.android.exoplayer.ffwd";
  public static final String ACTION_STOP = "com.google.android.exoplayer.stop";
  private static final String ACTION_DISMISS = "com.google.android.exoplayer.dismiss";

  private static int instanceCounter;

  private final Context context;
  private final String channelId;
  private final int notificationId;
  private final MediaDescriptionAdapter mediaDescriptionAdapter;
  private final CustomActionReceiver customActionReceiver;
  private final Map<String, NotificationCompat.Action> playbackActions = new HashMap<>();
  private final Map<String, NotificationCompat.Action> customActions;
  private final PendingIntent dismissIntent;
  private final IntentFilter intentFilter = new IntentFilter();
  private final NotificationManagerCompat notificationManager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onAction(intent);
    }
  };
  /**
   * Updates only on state changes and discontinuities, unlike ExoPlayer, which also updates on
   * timeline, repeat and shuffle changes. So a window added while paused shows no Next action
   * until one of these two events.
   */
  private final Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      startOrUpdateNotification();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      startOrUpdateNotification();
    }
  };

  private Player player;
  private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
  private NotificationListener notificationListener;
  private MediaSessionCompat.Token mediaSessionToken;
  private boolean notificationStarted;
  private int iconTag;
  /**
   * Defaults to a platform play icon; ExoPlayer's default is its own exo_notification_small_icon
   * drawable.
   */
  private int smallIconResourceId = android.R.drawable.ic_media_play;
  private boolean ongoing = true;
  private boolean useChronometer = true;
  private boolean usePlayPauseActions = true;
  private boolean useNavigationActions = true;
  private long rewindMs = 5000;
  private long fastForwardMs = 15000;
  private String stopAction;

  public PlayerNotificationManager(Context context, String channelId, int notificationId,
      MediaDescriptionAdapter mediaDescriptionAdapter, CustomActionReceiver customActionReceiver) {
    this.context = context;
    this.channelId = channelId;
    this.notificationId = notificationId;
    this.mediaDescriptionAdapter = mediaDescriptionAdapter;
    this.customActionReceiver = customActionReceiver;
    notificationManager = NotificationManagerCompat.from(this.context);
    int instanceId = instanceCounter++;
    addPlaybackAction(ACTION_PLAY, android.R.drawable.ic_media_play, "Play", instanceId);
    addPlaybackAction(ACTION_PAUSE, android.R.drawable.ic_media_pause, "Pause", instanceId);
    addPlaybackAction(ACTION_PREVIOUS, android.R.drawable.ic_media_previous, "Previous", instanceId);
    addPlaybackAction(ACTION_NEXT, android.R.drawable.ic_media_next, "Next", instanceId);
    addPlaybackAction(ACTION_REWIND, android.R.drawable.ic_media_rew, "Rewind", instanceId);
    addPlaybackAction(ACTION_FAST_FORWARD, android.R.drawable.ic_media_ff, "Fast forward", instanceId);
    addPlaybackAction(ACTION_STOP, android.R.drawable.ic_menu_close_clear_cancel, "Stop", instanceId);
    dismissIntent = broadcast(ACTION_DISMISS, instanceId);
    intentFilter.addAction(ACTION_DISMISS);
    customActions = customActionReceiver != null
        ? customActionReceiver.createCustomActions(this.context)
        : Collections.emptyMap();
    for (String action : customActions.keySet()) {
      intentFilter.addAction(action);
    }
  }

  private PendingIntent broadcast(String action, int instanceId) {
    Intent intent = new Intent(action).setPackage(context.getPackageName());
    return PendingIntent.getBroadcast(context, instanceId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void addPlaybackAction(String action, int icon, String title, int instanceId) {
    playbackActions.put(action, new NotificationCompat.Action(icon, title, broadcast(action, instanceId)));
    intentFilter.addAction(action);
  }

  /** Attaches a player and posts its notification, or with null detaches it and cancels it. */
  public final void setPlayer(Player player) {
    if (this.player == player) {
      return;
    }
    if (this.player != null) {
      this.player.removeListener(playerListener);
    }
    this.player = player;
    if (player == null) {
      stopNotification();
    } else {
      player.addListener(playerListener);
      startOrUpdateNotification();
    }
  }

  public final void setNotificationListener(NotificationListener notificationListener) {
    this.notificationListener = notificationListener;
  }

  public final void setControlDispatcher(ControlDispatcher controlDispatcher) {
    this.controlDispatcher = controlDispatcher != null ? controlDispatcher : new DefaultControlDispatcher();
  }

  public final void setMediaSessionToken(MediaSessionCompat.Token token) {
    mediaSessionToken = token;
    invalidate();
  }

  public final void setSmallIcon(int smallIconResourceId) {
    this.smallIconResourceId = smallIconResourceId;
    invalidate();
  }

  public final void setOngoing(boolean ongoing) {
    this.ongoing = ongoing;
    invalidate();
  }

  public final void setUseChronometer(boolean useChronometer) {
    this.useChronometer = useChronometer;
    invalidate();
  }

  public final void setUsePlayPauseActions(boolean usePlayPauseActions) {
    this.usePlayPauseActions = usePlayPauseActions;
    invalidate();
  }

  public final void setUseNavigationActions(boolean useNavigationActions) {
    this.useNavigationActions = useNavigationActions;
    invalidate();
  }

  /** 0 hides the rewind action. */
  public final void setRewindIncrementMs(long rewindMs) {
    this.rewindMs = rewindMs;
    invalidate();
  }

  /** 0 hides the fast-forward action. */
  public final void setFastForwardIncrementMs(long fastForwardMs) {
    this.fastForwardMs = fastForwardMs;
    invalidate();
  }

  /** The action (e.g. {@link #ACTION_STOP} or a custom one) shown last; null shows none. */
  public final void setStopAction(String stopAction) {
    this.stopAction = stopAction;
    invalidate();
  }

  /** Rebuilds and reposts the notification if it is showing. */
  public void invalidate() {
    if (notificationStarted && player != null) {
      startOrUpdateNotification();
    }
  }

  /**
   * Builds the notification for the player; without a large icon it asks the adapter, which may
   * deliver one later through a {@link BitmapCallback}.
   */
  public Notification createNotification(Player player, Bitmap largeIcon) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    for (String name : getActions(player)) {
      NotificationCompat.Action action = playbackActions.containsKey(name)
          ? playbackActions.get(name)
          : customActions.get(name);
      if (action != null) {
        builder.addAction(action);
      }
    }
    androidx.media.app.NotificationCompat.MediaStyle style =
        new androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(getActionIndicesForCompactView(player));
    if (mediaSessionToken != null) {
      style.setMediaSession(mediaSessionToken);
    }
    if (largeIcon == null) {
      largeIcon = mediaDescriptionAdapter.getCurrentLargeIcon(player, new BitmapCallback(++iconTag));
    }
    boolean playing = player.isPlaying();
    builder.setStyle(style)
        .setSmallIcon(smallIconResourceId)
        .setOngoing(ongoing)
        .setDeleteIntent(dismissIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
        .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
        .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
        .setLargeIcon(largeIcon)
        .setShowWhen(useChronometer && playing)
        .setUsesChronometer(useChronometer && playing);
    if (useChronometer && playing) {
      builder.setWhen(System.currentTimeMillis() - player.getCurrentPosition());
    }
    return builder.build();
  }

  /** Names of the actions to show, in order: keys of the playback or the custom actions. */
  protected List<String> getActions(Player player) {
    List<String> actions = new ArrayList<>();
    int window = player.getCurrentWindowIndex();
    if (useNavigationActions && window > 0) {
      actions.add(ACTION_PREVIOUS);
    }
    if (rewindMs > 0) {
      actions.add(ACTION_REWIND);
    }
    if (usePlayPauseActions) {
      actions.add(player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED
          ? ACTION_PAUSE : ACTION_PLAY);
    }
    if (fastForwardMs > 0) {
      actions.add(ACTION_FAST_FORWARD);
    }
    // Next shows only when a window follows by index. Repeat and shuffle modes are ignored, though
    // ExoPlayer's getNextWindowIndex takes them into account.
    if (useNavigationActions && window + 1 < player.getCurrentTimeline().getWindowCount()) {
      actions.add(ACTION_NEXT);
    }
    if (customActionReceiver != null) {
      actions.addAll(customActionReceiver.getCustomActions(player));
    }
    if (stopAction != null) {
      actions.add(stopAction);
    }
    return actions;
  }

  /** Positions in {@link #getActions} shown in the collapsed notification: play or pause. */
  protected int[] getActionIndicesForCompactView(Player player) {
    List<String> actions = getActions(player);
    int pause = actions.indexOf(ACTION_PAUSE);
    int index = pause != -1 ? pause : actions.indexOf(ACTION_PLAY);
    return index != -1 ? new int[] {index} : new int[0];
  }

  private void startOrUpdateNotification() {
    Notification notification = createNotification(player, null);
    post(notification);
    if (!notificationStarted) {
      notificationStarted = true;
      ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
      if (notificationListener != null) {
        notificationListener.onNotificationStarted(notificationId, notification);
      }
    }
  }

  private void post(Notification notification) {
    notificationManager.notify(notificationId, notification);
  }

  private void stopNotification() {
    if (notificationStarted) {
      notificationStarted = false;
      notificationManager.cancel(notificationId);
      context.unregisterReceiver(receiver);
      if (notificationListener != null) {
        notificationListener.onNotificationCancelled(notificationId);
      }
    }
  }

  private void onAction(Intent intent) {
    String action = intent.getAction();
    Player player = this.player;
    if (player == null || action == null) {
      return;
    }
    int window = player.getCurrentWindowIndex();
    long position = player.getCurrentPosition();
    switch (action) {
      // Only sets playWhenReady, so after the end this does not restart the item. ExoPlayer first
      // seeks to the default position when the state is ENDED, and prepares through its
      // PlaybackPreparer when idle.
      case ACTION_PLAY:
        controlDispatcher.dispatchSetPlayWhenReady(player, true);
        break;
      case ACTION_PAUSE:
        controlDispatcher.dispatchSetPlayWhenReady(player, false);
        break;
      // Always goes to the start of the previous window. ExoPlayer instead restarts the current
      // window when more than 3 seconds have played or no window comes before it.
      case ACTION_PREVIOUS:
        controlDispatcher.dispatchSeekTo(player, window - 1, 0);
        break;
      case ACTION_NEXT:
        controlDispatcher.dispatchSeekTo(player, window + 1, 0);
        break;
      case ACTION_REWIND:
        controlDispatcher.dispatchSeekTo(player, window, Math.max(position - rewindMs, 0));
        break;
      // The target is not clamped, unlike ExoPlayer, which limits it to the window's duration when
      // that is known. For example, 10000 ms into a 20000 ms item seeks to 25000 ms.
      case ACTION_FAST_FORWARD:
        controlDispatcher.dispatchSeekTo(player, window, position + fastForwardMs);
        break;
      // Stops the player directly rather than through the control dispatcher, which ExoPlayer uses
      // for stop as for the other actions.
      case ACTION_STOP:
        player.stop(true);
        break;
      // ExoPlayer only cancels the notification and keeps the player attached.
      case ACTION_DISMISS: // swiped away: detach, so that player events don't post it again
        setPlayer(null);
        break;
      default:
        if (customActions.containsKey(action)) {
          customActionReceiver.onCustomAction(player, action, intent);
        }
    }
  }
}
