/*
 * Wraps another call factory and copies a stored list of extra headers onto every request before
 * the wrapped factory creates the call.
 */
package de.torvatec.connected.lib.util

import okhttp3.Call
import okhttp3.Request

class AddHeadersCallFactoryDecorator(val base: Call.Factory) : Call.Factory {
    private val newHeaders: MutableList<Header> = mutableListOf()

    /**
     * Headers are appended, not replaced, so adding a name twice, or one already on the request,
     * sends every value. Only calls created afterwards get the new header.
     */
    fun addHeader(name : String, value : String) : Boolean = newHeaders.add(Header(name, value))

    override fun newCall(request: Request): Call {
        val newRequestBuilder = request.newBuilder()
        for (header in newHeaders) {
            newRequestBuilder.addHeader(header.name, header.value)
        }
        return base.newCall(newRequestBuilder.build())
    }

    private data class Header(val name: String, val value: String)
}
