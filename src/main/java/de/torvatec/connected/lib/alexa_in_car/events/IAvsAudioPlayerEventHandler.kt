/*
 * Reports what the audio player does to AVS between init and deinit.
 */
package de.torvatec.connected.lib.alexa_in_car.events

import de.torvatec.connected.lib.util.ISimpleLifecycle

interface IAvsAudioPlayerEventHandler : ISimpleLifecycle
