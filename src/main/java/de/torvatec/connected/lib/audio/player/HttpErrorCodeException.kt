/*
 * An HTTP answer other than success while resolving a stream; httpCode tells the player which kind
 * of error to report.
 */
package de.torvatec.connected.lib.audio.player

import java.io.IOException

class HttpErrorCodeException(val httpCode: Int, val httpMessage: String?, val url: String) :
        IOException("HTTP $httpCode ($httpMessage) for $url")
