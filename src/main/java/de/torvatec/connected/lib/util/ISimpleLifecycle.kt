/*
 * Something that starts its work in init and stops it in deinit, and may be started again.
 */
package de.torvatec.connected.lib.util

interface ISimpleLifecycle {
	fun init()
	fun deinit()
}
