/*
 * Gives callers cover-art loading as a Single that emits one Bitmap.
 */
package de.torvatec.connected.lib.audio.services

import android.graphics.Bitmap
import io.reactivex.Single

interface ICoverArtLoaderService {
    fun loadCoverArt(url: String): Single<Bitmap>
}
