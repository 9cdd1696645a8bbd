/*
 * Stores the application in a companion property when it is created, so code without a Context can
 * show short toasts, and hands WorkManager a default configuration through Configuration.Provider.
 */
package com.sylerel.medical.app.application

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.work.Configuration

/**
 * The app's Application. It gives WorkManager its configuration, so WorkManager starts on demand.
 */
class MyApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Reading appContext or calling showToast before this line throws, because the property is
        // lateinit.
        appContext = this
    }

    companion object {

        lateinit var appContext: Context
            private set

        fun showToast(text: String) = Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
    }
}
