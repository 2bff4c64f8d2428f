/*
 * The volume notice the car shows: low, very low, or none (which resets an earlier warning).
 */
package de.torvatec.connected.lib.audio.volume

enum class VolumeNotificationType {
  VOLUME_LOW,
  VOLUME_VERY_LOW,
  NO_NOTIFICATION
}
