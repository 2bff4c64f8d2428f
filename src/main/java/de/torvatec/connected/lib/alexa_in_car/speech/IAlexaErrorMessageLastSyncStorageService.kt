/*
 * Keeps when the error recordings were last downloaded.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import java.util.Date

interface IAlexaErrorMessageLastSyncStorageService {
    var lastCheckedOn: Date
}
