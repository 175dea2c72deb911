/* Stand-in for the host framework's account data and its sign-in. */
package com.bytedance.ttgame.sdk.module.core.internal

object GameSdkConfig {
    private var uniqueId = ""

    /** The signed-in user's id, "" when nobody is signed in. */
    @JvmStatic
    fun getUniqueId(): String = uniqueId

    /** The host's sign-in stand-in: signs this user in ("" signs out). */
    fun signIn(userId: String) {
        uniqueId = userId
    }
}
