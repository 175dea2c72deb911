/* Stand-in for the host framework's SDK configuration. */
package com.bytedance.ttgame.core

class SdkConfig {
    /** Whether the SDK talks to the test (boe) servers; false unless the host sets it. */
    @JvmField
    var mIsBoe: Boolean = false
}
