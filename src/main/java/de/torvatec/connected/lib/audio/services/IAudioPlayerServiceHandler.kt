/*
 * Hands out the loaded audio player and owns the service that plays it.
 */
package de.torvatec.connected.lib.audio.services

import de.torvatec.connected.lib.audio.player.IAudioPlayer
import io.reactivex.Observable

interface IAudioPlayerServiceHandler {
    fun getLoadedPlayer(): Observable<IAudioPlayer>
    fun stopService(reason: String)
    fun destroy()
}
