/* Stand-in for the image-cloud uploader library's data source interface (com.ss.ttuploader). */
package com.ss.ttuploader

interface TTMediaDataReader {
    fun open(id: Int): Int

    fun read(id: Int, position: Long, buffer: ByteArray, count: Int): Int

    fun close(id: Int): Int

    /** Key 0 asks for the size in bytes. */
    fun getValue(id: Int, key: Int): Long
}
