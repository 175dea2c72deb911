package app.main

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback

/**
 * Base of the modules that the script bridge calls by name. [initialize] keeps a module under its
 * name and follows the activity that the app has resumed, which [getCurrentActivity] gives.
 */
abstract class ModuleInitializer {

    abstract fun getName(): String

    abstract fun handleMethod(method: String, params: HashMap<*, *>, callback: IResultCallback)

    abstract fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun getCurrentActivity(): Activity? = currentActivity

    companion object {
        private val modules = HashMap<String, ModuleInitializer>()
        private var currentActivity: Activity? = null
        private var trackedApp: Application? = null

        private val tracker = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        @JvmStatic
        fun initialize(app: Context?, module: ModuleInitializer) {
            modules[module.getName()] = module
            val application = app?.applicationContext as? Application ?: return
            if (trackedApp !== application) {
                application.registerActivityLifecycleCallbacks(tracker)
                trackedApp = application
            }
        }

        /**
         * The module that [initialize] kept under this name, as the bridge reaches it.
         */
        @JvmStatic
        fun getModule(name: String): ModuleInitializer? = modules[name]
    }
}
