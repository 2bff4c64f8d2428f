package evreza.plugin

import android.content.Intent

/**
 * Receives the activity results that EvreZaPlugin accepts from the host activity.
 */
interface ActivityResultForwarder {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
