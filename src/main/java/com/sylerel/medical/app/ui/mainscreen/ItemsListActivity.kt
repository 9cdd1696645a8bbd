/*
 * Main screen that, on each creation, asks for the notification grant on Android 13 and later,
 * then schedules three reminders from string resources, replacing any that are pending.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker

/**
 * The main screen. Each visit schedules the three reminders again, counted from now.
 */
class ItemsListActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ReminderWorker drops every reminder without this grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request returns at once, so the scheduling below goes ahead before the user
            // answers; request code 0 tags the request.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // With rewrite = true all three pending reminders are replaced, so ReminderTest finds
        // delays of 24, 48 and 96 hours from this start.
        ReminderWorker.ReminderScheduler(this).scheduleReminders(
            title1 = getString(R.string.reminder_title_1),
            contentText1 = getString(R.string.reminder_text_1),
            title2 = getString(R.string.reminder_title_2),
            contentText2 = getString(R.string.reminder_text_2),
            title3 = getString(R.string.reminder_title_3),
            contentText3 = getString(R.string.reminder_text_3),
            rewrite = true,
        )
    }
}
