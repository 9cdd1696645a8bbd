/*
 * Robolectric tests for the Play Store helpers and the feature-module helper. opensPlayStore
 * drives one start function through three states of the package manager: nothing resolves the
 * link, then an app without a package filter does, then the Play Store package also does. Each
 * time it checks the toast or the started intent. A further test checks the module package name,
 * and that the split install manager is one instance with no installed modules.
 */
package com.sylerel.medical.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.sylerel.medical.app.utils.AppStoreUtils
import com.sylerel.medical.app.utils.FeaturesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Each branch in turn: nothing resolves the link, then a browser does, then the Play Store app. */
    private fun opensPlayStore(link: String, start: (Context) -> Unit) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Makes startActivity throw when no activity resolves the intent, which is the case the
        // helpers answer with a toast.
        shadowOf(app).checkActivities(true)
        val playStore = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.android.vending")

        start(activity)
        assertEquals("Neither Google Play nor browser installed.", ShadowToast.getTextOfLatestToast())

        // The package-less intent, registered first, makes the link open with no package set; the
        // second adds the Play Store package, which the started intent must then carry.
        for (intent in listOf(Intent(playStore).setPackage(null), playStore)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "app"; name = "app.Main" }
            })
            start(activity)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(link, started.dataString)
            assertEquals(intent.`package`, started.`package`)
        }
    }

    @Test
    fun startPlayStoreForDeveloperOpensThePublisherPage() {
        val link = AppStoreUtils.getPublisherLink(app)
        assertTrue(link.endsWith("?id=" + app.getString(R.string.fs_team_id_in_the_play_store)))
        opensPlayStore(link, AppStoreUtils::startPlayStoreForDeveloper)
    }

    @Test
    fun startPlayStoreForAppFromAboutOpensTheAppPage() =
        opensPlayStore(AppStoreUtils.appLink4About, AppStoreUtils::startPlayStoreForAppFromAbout)

    @Test
    fun featureModuleFollowsItsNameAndHasOneManager() {
        assertEquals(
            "com.soft24hours.dictionaries.dictionary22." + app.getString(R.string.fts_feature_name),
            FeaturesUtils.ftsModulePackage
        )
        val manager: SplitInstallManager = FeaturesUtils.manager
        assertSame(manager, FeaturesUtils.manager)
        // A fresh test install has no split modules.
        assertNull(manager.installedModules.firstOrNull())
    }
}
