/*
 * Warns the car about a low phone volume while playback is ready, between init and deinit.
 */
package de.torvatec.connected.lib.audio.volume

import de.torvatec.connected.lib.util.ISimpleLifecycle

interface IAudioVolumeNotificationHandler : ISimpleLifecycle
