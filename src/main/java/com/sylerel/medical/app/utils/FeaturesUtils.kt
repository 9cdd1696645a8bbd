/*
 * Exposes a dynamic feature module's name and package, both derived from one string resource, plus
 * a lazily created split-install manager. All three resolve through MyApplication.appContext,
 * which must be set before first access.
 */
package com.sylerel.medical.app.utils

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object FeaturesUtils {

    val ftsFeatureName
        get() = MyApplication.appContext.getString(R.string.fts_feature_name)
    val ftsModulePackage
        get() = "com.soft24hours.dictionaries.dictionary22.${MyApplication.appContext.resources.getString(R.string.fts_feature_name)}"

    const val ftsResourceName = "fts"

    val manager: SplitInstallManager by lazy {
        SplitInstallManagerFactory.create(MyApplication.appContext)
    }

}
