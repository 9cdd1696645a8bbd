/*
 * Posts reminder notifications from background work and schedules up to three of them as one-time
 * delayed jobs. ReminderScheduler builds three requests, each carrying a title and text under
 * KEY_TITLE and KEY_CONTENT_TEXT, uses one reminder name as both tag and unique work name, and
 * enqueues them with WorkManager. When a delay elapses, WorkManager runs doWork, which reads that
 * data, ensures the notification channel exists and posts a notification that opens
 * ItemsListActivity. All reminders share one notification ID, so a later reminder replaces an
 * earlier one still on screen.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import com.sylerel.medical.app.utils.Log
import java.util.concurrent.TimeUnit

class ReminderWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * On Android 8.0 and later the builder must use this same ID, so it has to match the channel
     * created in createNotificationChannel.
     */
    private val channelId = "reminder_channel_com.soft24hours.dictionaries.dictionary22"

    private fun createNotificationChannel() {

        Log.d(TAG, "Creating notification channel: $channelId")

        // Channels exist only from API 26; on older versions nothing is created and the
        // notification takes its priority and defaults from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            @SuppressLint("WrongConstant")
            val channel = NotificationChannel(
                channelId,
                applicationContext.getString(R.string.reminder_channel_name),
                IMPORTANCE_DEFAULT
            ).apply {
                description =
                    applicationContext.getString(R.string.reminder_channel_description)
            }

            // Runs on every reminder; creating a channel whose ID already exists adds no second
            // channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, contentText: String) {


        Log.d(TAG, "Showing notification: title=$title")

        try {
            val intent = Intent(applicationContext, ItemsListActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // brings an existing ItemsListActivity forward and closes activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every reminder
            // and updates it in place instead of adding another.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0, intent, PENDING_INTENT_FLAGS
            )

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(applicationContext, channelId)
            } else {
                NotificationCompat.Builder(applicationContext)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_ALL)
            }

            val notification = builder.setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true).setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()

            // Without the notification permission the method returns quietly, and doWork still
            // reports success.
            if (ContextCompat.checkSelfPermission(
                    applicationContext, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            notificationManager.notify(NOTIFICATION_ID, notification)

        } catch (e: Throwable) {
            // Any error while building or posting is logged and swallowed here, so it never turns
            // the work into a failure.
            Log.e(TAG, e) { "Failed to show notification" }
        }
    }

    override fun doWork(): Result {

        Log.d(TAG, "Starting doWork()");

        return try {
            val title = inputData.getString(KEY_TITLE)
            val contentText = inputData.getString(KEY_CONTENT_TEXT)

            // If either value is missing, nothing is shown and the work still ends as success.
            if (title != null && contentText != null) {
                createNotificationChannel()
                showNotification(title, contentText)
            }

            Result.success()

        } catch (e: Exception) {
            // Reached by errors outside showNotification, such as creating the channel; failure
            // ends this one-time request without a retry.
            Log.e(TAG, e) { "doWork() failed" }
            Result.failure()
        }
    }

    companion object {

        private const val TAG = "ReminderWorker"

        private const val NOTIFICATION_ID = 1

        /**
         * FLAG_IMMUTABLE is added only from API 23, where it exists.
         */
        private val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        const val KEY_TITLE = "title"

        const val KEY_CONTENT_TEXT = "content_text"

        private const val REMINDER_NAME_1 = "reminder_1_com.soft24hours.dictionaries.dictionary22"
        private const val REMINDER_NAME_2 = "reminder_2_com.soft24hours.dictionaries.dictionary22"
        private const val REMINDER_NAME_3 = "reminder_3_com.soft24hours.dictionaries.dictionary22"

        /**
         * Default delays are each counted from the call to scheduleReminders, not from the
         * previous reminder: reminders come after 24, 48 and 96 hours, so the third follows the
         * second by 48 hours.
         */
        private const val REMINDER_INTERVAL_HOURS_1 = 24
        private const val REMINDER_INTERVAL_HOURS_2 = 48
        private const val REMINDER_INTERVAL_HOURS_3 = 96

    }

    /**
     * Nested rather than inner, so it needs no worker instance yet still reads the companion's
     * private names and keys.
     */
    class ReminderScheduler(context: Context) {

        private val workManager = WorkManager.getInstance(context)

        private fun cancelExistingReminders() {

            Log.d(TAG, "Cancel existing reminders");

            // Each request is tagged with the same string as its unique work name, so cancelling
            // by tag removes the work scheduled below.
            workManager.cancelAllWorkByTag(REMINDER_NAME_1)
            workManager.cancelAllWorkByTag(REMINDER_NAME_2)
            workManager.cancelAllWorkByTag(REMINDER_NAME_3)
        }

        private fun isScheduleExists(workName: String): Boolean {
            // get() blocks the calling thread until WorkManager answers; any error counts as no
            // schedule, so the reminder gets enqueued.
            val workInfos = workManager.getWorkInfosByTag(workName)
            return try {
                // Возвращаем true, если расписание существует и не завершено
                val exists = workInfos.get().any { !it.state.isFinished }
                Log.d(TAG, "Schedule $workName exists: $exists")
                exists
            } catch (e: Exception) {

                Log.e(TAG, "Error checking schedule existence: ${e.message}")
                false
            }
        }

        /**
         * The interval defaults can be skipped only by passing the later arguments by name. With
         * rewrite true, all three reminders are cancelled and enqueued again; with rewrite false,
         * a reminder is enqueued only when no unfinished work carries its tag, so pending
         * reminders keep their original times.
         */
        fun scheduleReminders(
            title1: String,
            contentText1: String,
            intervalHours1: Int = REMINDER_INTERVAL_HOURS_1,
            title2: String,
            contentText2: String,
            intervalHours2: Int = REMINDER_INTERVAL_HOURS_2,
            title3: String,
            contentText3: String,
            intervalHours3: Int = REMINDER_INTERVAL_HOURS_3,
            rewrite: Boolean,
        ) {

            if (rewrite) {
                cancelExistingReminders()
            }

            // No network is required, so reminders run offline.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            val inputData1 = workDataOf(
                KEY_TITLE to title1, KEY_CONTENT_TEXT to contentText1
            )

            val inputData2 = workDataOf(
                KEY_TITLE to title2, KEY_CONTENT_TEXT to contentText2
            )

            val inputData3 = workDataOf(
                KEY_TITLE to title3, KEY_CONTENT_TEXT to contentText3
            )


            val workRequest1 = OneTimeWorkRequestBuilder<ReminderWorker>().setInitialDelay(
                intervalHours1.toLong(), TimeUnit.HOURS
            ).setConstraints(constraints).setInputData(inputData1).addTag(REMINDER_NAME_1).build()

            val workRequest2 =
                OneTimeWorkRequestBuilder<ReminderWorker>().setInitialDelay(
                    intervalHours2.toLong(), TimeUnit.HOURS
                ).setConstraints(constraints).setInputData(inputData2).addTag(REMINDER_NAME_2)
                    .build()

            val workRequest3 =
                OneTimeWorkRequestBuilder<ReminderWorker>().setInitialDelay(
                    intervalHours3.toLong(), TimeUnit.HOURS
                ).setConstraints(constraints).setInputData(inputData3).addTag(REMINDER_NAME_3)
                    .build()

            listOf(
                REMINDER_NAME_1 to workRequest1,
                REMINDER_NAME_2 to workRequest2,
                REMINDER_NAME_3 to workRequest3
            ).forEach { (tag, request) ->
                if (rewrite || !isScheduleExists(tag)) {
                    // REPLACE swaps out pending work under the same unique name; with rewrite
                    // false this normally runs only after the earlier work has finished.
                    workManager.enqueueUniqueWork(
                        tag, ExistingWorkPolicy.REPLACE, request
                    )
                }
            }

            Log.d(TAG, "End scheduling 3 reminders");
        }
    }
}
