/*
 * What the host app calls on the library after AlexaSetup.setup: start and stop the streaming
 * features for a car connection, reach the loaded player and synchronize the error recordings.
 */
package de.torvatec.connected.lib.setup

import de.torvatec.connected.lib.alexa_in_car.car.ICarContext
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import io.reactivex.disposables.Disposable

interface IAlexaStreamingFacade {
    fun init(carContext: ICarContext)

    fun destroy()

    fun getAudioPlayer(): IAudioPlayer

    fun subscribeToErrorFileSynchronization(): Disposable
}
