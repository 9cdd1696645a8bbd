/*
 * Robolectric tests for the reminder pipeline. The main screen asks for the notification grant and
 * enqueues three tagged works, and ReminderWorker posts its notification when a delay is met. The
 * rewrite flag decides which works are replaced, and the worker succeeds silently when the grant,
 * title or text is missing. The reminders helper looks each work up by its tag, so every test
 * depends on the tag format and on exactly one work per tag.
 */
package com.sylerel.medical.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private val app = RuntimeEnvironment.getApplication()

    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    private val notifications get() = shadowOf(manager)

    /**
     * single makes each lookup fail unless exactly one work carries the tag, even after
     * rescheduling.
     */
    private fun reminders() = (1..3).map {
        WorkManager.getInstance(app).getWorkInfosByTag("reminder_${it}_com.soft24hours.dictionaries.dictionary22")
            .get().single()
    }

    private fun schedule(rewrite: Boolean) = ReminderWorker.ReminderScheduler(app).scheduleReminders(
        title1 = "t1", contentText1 = "c1", title2 = "t2", contentText2 = "c2",
        title3 = "t3", contentText3 = "c3", rewrite = rewrite
    )

    @Test
    fun startAsksForTheGrantAndSchedulesThreeReminders() {
        // WorkManager as the app itself starts it, not a test instance left by another test.
        WorkManagerImpl.setDelegate(null)
        val activity = Robolectric.buildActivity(ItemsListActivity::class.java).setup().get()

        assertSame(app, MyApplication.appContext)
        // The request shows that the test SDK is Android 13 or later and the grant is absent at
        // start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Each delay doubles the previous one: 24, 48 and 96 hours, truncated to whole hours.
        assertEquals(listOf(24L, 48L, 96L), reminders().map {
            assertEquals(WorkInfo.State.ENQUEUED, it.state)
            TimeUnit.MILLISECONDS.toHours(it.initialDelayMillis)
        })
    }

    @Test
    fun aDueReminderShowsItsNotificationAndALaterOneReplacesIt() {
        // The test WorkManager runs due work synchronously, so the notification exists when
        // setInitialDelayMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        schedule(rewrite = true)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        for ((index, reminder) in reminders().take(2).withIndex()) {
            driver.setInitialDelayMet(reminder.id)
            // Calling single after the second reminder shows that it replaced the first
            // notification instead of adding a second one.
            val shown = notifications.allNotifications.single()
            assertEquals("t${index + 1}", shown.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("c${index + 1}", shown.extras.getString(Notification.EXTRA_TEXT))
            val channel = manager.getNotificationChannel(shown.channelId)
            assertEquals("reminder_channel_com.soft24hours.dictionaries.dictionary22", channel.id)
            assertEquals(app.getString(R.string.reminder_channel_name), channel.name)
            assertEquals(ItemsListActivity::class.java.name,
                shadowOf(shown.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test
    fun rewriteReplacesAllWhileWithoutItOnlyFinishedRemindersAreEnqueuedAgain() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        schedule(rewrite = true)
        val first = reminders()
        // Running the first reminder finishes it, so it alone counts as finished for the next
        // call.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(first[0].id)

        schedule(rewrite = false)
        val kept = reminders()
        // Without rewrite, the finished work gets a new id and waits again, while the two pending
        // ones keep their ids.
        assertNotEquals(first[0].id, kept[0].id)
        assertEquals(WorkInfo.State.ENQUEUED, kept[0].state)
        assertEquals(first.drop(1).map { it.id }, kept.drop(1).map { it.id })

        schedule(rewrite = true)
        // With rewrite, every work is replaced, pending or not.
        reminders().zip(kept).forEach { (now, before) -> assertNotEquals(before.id, now.id) }
    }

    @Test
    fun aReminderWithoutGrantOrTitleOrTextSucceedsAndShowsNothing() {
        // TestWorkerBuilder needs an executor; doWork runs directly on the calling thread here.
        val executor = Executors.newSingleThreadExecutor()
        fun run(vararg data: Pair<String, String>) = TestWorkerBuilder.from(app, ReminderWorker::class.java, executor)
            .setInputData(workDataOf(*data)).build().doWork()

        assertEquals(Result.success(), run(ReminderWorker.KEY_TITLE to "t", ReminderWorker.KEY_CONTENT_TEXT to "c"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(Result.success(), run(ReminderWorker.KEY_TITLE to "t"))
        assertEquals(Result.success(), run(ReminderWorker.KEY_CONTENT_TEXT to "c"))
        // None of the three runs posted anything, whether the grant or a key was missing.
        assertEquals(0, notifications.allNotifications.size)
    }
}
