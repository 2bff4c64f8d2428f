/*
 * Extracts a zip archive held in memory into an existing directory and returns how many files it
 * wrote. Directory entries are created but not counted.
 */
package de.torvatec.connected.lib.util

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class ZipUtils {

	companion object {
		@Throws(IOException::class)
		fun unzipIntoFolder(zipAsBytes: ByteArray, directory: File): Int {


			// The target must already exist as a directory; otherwise IOException is thrown before
			// anything is read.
			if (!directory.isDirectory) {
				throw IOException("Could not unzip bytes. Given directory is not a directory")
			}

			val inputStream = ZipInputStream(ByteArrayInputStream(zipAsBytes))

			var fos: FileOutputStream? = null

			var totalFilesWritten = 0
			try {
				var zipEntry = inputStream.nextEntry
				val buffer = ByteArray(1024)
				while (zipEntry != null) {
					val entryName = zipEntry.name
					// Entry names containing ".." or resolving outside the target's canonical path
					// stop extraction with a SecurityException, and files written before that stay
					// on disk.
					if (entryName.contains("..")) {
						throw SecurityException("Attempting to unzip an entry with name with two dots: " + entryName)
					}
					val absoluteOutputFileName = File(directory, entryName).canonicalPath
					if (!absoluteOutputFileName.startsWith(directory.canonicalPath)) {
						throw SecurityException("Attempting to unzip an entry with name '" + entryName + "' to " + absoluteOutputFileName)
					}

					val newFile = File(directory, entryName)
					if (zipEntry.isDirectory) {
						newFile.mkdirs()
					} else {
						// An existing file of that name is truncated and overwritten; the entry is
						// copied 1024 bytes at a time until read returns -1. Its folders are made
						// first, as an archive need not list them.
						newFile.parentFile?.mkdirs()
						fos = FileOutputStream(newFile)

						var len = inputStream.read(buffer)
						while (len != -1) {
							fos.write(buffer, 0, len)
							len = inputStream.read(buffer)
						}

						fos.close()
						inputStream.closeEntry()
						totalFilesWritten++
					}
					zipEntry = inputStream.nextEntry
				}
			} finally {
				// Closes both streams even when an entry fails midway.
				fos?.close()
				inputStream.close()
			}
			return totalFilesWritten
		}
	}
}
