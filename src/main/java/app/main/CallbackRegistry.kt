package app.main

import android.os.Build
import com.bytedance.ttgame.framework.module.callback.ICallback

/**
 * Runs this device's emulator check for each callback registered and reports it to that callback.
 */
class CallbackRegistry private constructor() {

    fun register(callback: ICallback<EmulatorInfo>) {
        callback.onSuccess(EmulatorInfo(isEmulator()))
    }

    /**
     * Reads the build properties that an emulator image sets.
     */
    private fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
                Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
                Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator")
    }

    companion object {
        private val INSTANCE = CallbackRegistry()

        @JvmStatic
        fun getInstance(): CallbackRegistry = INSTANCE
    }
}
