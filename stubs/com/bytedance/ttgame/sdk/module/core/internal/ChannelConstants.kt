/* Stand-in for the host framework's server constants. */
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    /** The image server's base URL, from the setting gsdk.server.url (the server stand-in's URL). */
    val GSDK_SERVER_URL: String
        get() = System.getProperty("gsdk.server.url", "")
}
