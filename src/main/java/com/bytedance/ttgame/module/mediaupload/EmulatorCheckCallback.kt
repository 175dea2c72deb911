/*
 * Records an emulator check in MediaUploadService.isEmulator, with a null result counting as
 * false; a failed check leaves the flag unchanged.
 */
package com.bytedance.ttgame.module.mediaupload

import app.main.EmulatorInfo
import com.bytedance.ttgame.framework.module.callback.ICallback

class EmulatorCheckCallback : ICallback<EmulatorInfo> {
    override fun onSuccess(emulatorInfo: EmulatorInfo?) {
        MediaUploadService.isEmulator = emulatorInfo?.isEmulator ?: false
    }

    override fun onFailed(emulatorInfo: EmulatorInfo?) {
    }
}
