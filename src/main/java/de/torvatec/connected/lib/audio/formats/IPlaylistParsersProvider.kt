/*
 * Lets callers look up every playlist parser whose match accepts a URL path and optional
 * Content-Type, which may be none or several.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType

interface IPlaylistParsersProvider {
    /**
     * Find all suitable playlist parsers for a given stream
     *
     * @param urlPath the stripped URL path
     * @param contentType a "Content-Type" header returned from the server in MIME notation
     */
    fun findSuitableParsers(urlPath: String, contentType: MediaType?): List<IPlaylistParser>
}
