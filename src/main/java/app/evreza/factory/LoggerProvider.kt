/*
 * Lazily obtains one c_2 instance from d_2.i on the first request and returns that same instance
 * to every later caller.
 */
package app.evreza.factory

import w.d.c_2
import w.d.d_2

object LoggerProvider {

    private val loggerHolder by lazy {
        d_2.i("SmartAccess")
    }

    fun getLogger(): c_2 = loggerHolder

}
