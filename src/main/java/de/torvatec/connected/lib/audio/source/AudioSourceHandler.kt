/*
 * Links the currently loaded audio player to the car. When playback finishes or is stopped, it
 * reports the stream as finished, and on each play command it asks the car to switch to Bluetooth.
 * Both methods build Completables with switchMapCompletable over loadedPlayer, so loading a new
 * player disposes the work tied to the previous one. Nothing runs until a caller subscribes.
 */
package de.torvatec.connected.lib.audio.source

import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.audio.models.PlaybackActionType
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler

import java.util.concurrent.TimeUnit

import io.reactivex.Completable

class AudioSourceHandler constructor(
    private val alexaCarCommunicator: IAlexaCarCommunicator,
    private val playerServiceHandler: IAudioPlayerServiceHandler
) : IAudioSourceHandler {

  /**
   * Observes the [IAudioPlayerServiceHandler.getLoadedPlayer] and calls
   * [IAlexaCarCommunicator.reportStreamingFinished] when the player finishes or is stopped.
   * When the player finishes, the report times out after 15 seconds.
   */
  override fun switchAudioBackAfterFinish(): Completable =
      playerServiceHandler.getLoadedPlayer()
          .switchMapCompletable { player ->
            player.stateWithTriggerObservable.switchMapCompletable {
              // Each new player state replaces the previous inner Completable, so a report still
              // running from an earlier FINISHED or STOPPED state is disposed when the next state
              // arrives.
              when (it.playerState) {
                PlayerState.FINISHED -> {
                  alexaCarCommunicator.reportStreamingFinished()
                      // Time out after 15 seconds
                      .timeout(15, TimeUnit.SECONDS)
                }
                // Unlike the FINISHED branch, this report has no 15-second limit.
                PlayerState.STOPPED -> {
                  alexaCarCommunicator.reportStreamingFinished()
                }
                else -> {
                  Completable.complete()
                }
              }
            }
          }

  /**
   * Observes [PlaybackActionType.PLAY] events on the [IAudioPlayerServiceHandler.getLoadedPlayer]
   * and calls [IAlexaCarCommunicator.switchAutomaticallyToBluetooth] on them.
   */
  override fun switchAudioOnPlayCommands(): Completable =
      playerServiceHandler.getLoadedPlayer()
          .switchMapCompletable { player ->
            player.commandsObservable
                .filter { it.playbackActionType == PlaybackActionType.PLAY }
                .flatMapCompletable {
                  // Uses flatMapCompletable rather than a switch, so overlapping play commands
                  // each keep their own switch request running instead of cancelling the earlier
                  // one.
                  alexaCarCommunicator.switchAutomaticallyToBluetooth()
                }
          }
}
