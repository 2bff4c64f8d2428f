/*
 * The AVS media error types a PlaybackFailed event reports.
 */
package de.torvatec.connected.lib.apis.avs.models

enum class AudioPlayerErrorType {
    MEDIA_ERROR_UNKNOWN,
    MEDIA_ERROR_INVALID_REQUEST,
    MEDIA_ERROR_SERVICE_UNAVAILABLE,
    MEDIA_ERROR_INTERNAL_SERVER_ERROR,
    MEDIA_ERROR_INTERNAL_DEVICE_ERROR
}
