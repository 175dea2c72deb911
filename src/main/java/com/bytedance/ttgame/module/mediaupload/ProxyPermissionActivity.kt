/*
 * Asks for runtime permissions in its own activity and returns each permission's grant result
 * through a ResultReceiver. onCreate reads the receiver, the permission list and the request code
 * from the intent and requests once. onRequestPermissionsResult packs the answers, sends them and
 * finishes. The receiver and the request code are saved across recreation so the answer can still
 * be delivered.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.app.ActivityCompat
import timber.log.Timber

class ProxyPermissionActivity : Activity() {

    private var resultReceiver: ResultReceiver? = null
    /**
     * Request code from the intent, 0 if absent; only answers carrying this code are packed.
     */
    private var requestCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            resultReceiver = intent.getParcelableExtra("result_receiver")
            val permissions = intent.getStringArrayExtra("permissions")
            requestCode = intent.getIntExtra("request_code", 0)
            ActivityCompat.requestPermissions(this, permissions!!, requestCode)
        } else {
            resultReceiver = savedInstanceState.getParcelable("result_receiver")
            requestCode = savedInstanceState.getInt("request_code")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("result_receiver", resultReceiver)
        outState.putInt("request_code", requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val resultBundle = Bundle()
        // Each permission name maps to its grant result, e.g. a granted permission to 0 and a
        // denied one to -1. On a mismatched code the bundle stays empty but is still sent under
        // the received code.
        if (requestCode == this.requestCode) {
            for (index in permissions.indices) {
                resultBundle.putInt(permissions[index], grantResults[index])
            }
        } else {
            Timber.tag("{gsdk_mediaupload}").w("get onRequestPermissionsResult with wrong requestCode: %d; skipping..", requestCode)
        }
        resultReceiver!!.send(requestCode, resultBundle)
        finish()
    }
}
