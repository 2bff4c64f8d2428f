/*
 * Loads a cover image from a URL as a square Bitmap sized by a dimension resource. It wraps the
 * blocking call chain on Picasso in a Single that subscribes on the IO scheduler.
 */
package de.torvatec.connected.lib.audio.services

import android.content.Context
import android.graphics.Bitmap
import de.torvatec.connected.lib.alexa_in_car.R
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnIO
import com.squareup.picasso.Picasso
import io.reactivex.Single

class CoverArtLoaderService(private val context: Context) : ICoverArtLoaderService {

    /**
     * Read once at construction; it is used for both width and height.
     */
    val coverArtSize = context.resources.getDimensionPixelSize(R.dimen.alexa_cover_art_size)

    /**
     * Single.create runs the lambda for each subscriber, so every subscription performs a new
     * load.
     */
    override fun loadCoverArt(url: String): Single<Bitmap> = Single.create<Bitmap> { emitter ->
        val request = Picasso.with(context)
            .load(url)
            .resize(coverArtSize, coverArtSize)
            .centerCrop()

        // Blocking load, run on the IO scheduler
        try {
            emitter.onSuccess(request.get())
        } catch (t: Throwable) {
            emitter.onError(t)
        }
    }.subscribeOnIO()
}
