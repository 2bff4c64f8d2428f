/*
 * Runs an OkHttp call synchronously on the calling thread, the one place the library executes
 * requests it built itself.
 */
package de.torvatec.connected.lib.network.http.call.execution

import java.io.IOException
import okhttp3.Call
import okhttp3.Response

object CallExecutor {
    @JvmStatic
    @Throws(IOException::class)
    fun execute(call: Call): Response = call.execute()
}
