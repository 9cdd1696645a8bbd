/*
 * Builds Play Store links for the publisher page and for one app listing, some carrying a referrer
 * with utm_source and utm_term, and opens them. Both launch methods share one fallback chain. They
 * first target the Play Store package. On ActivityNotFoundException they clear that package so any
 * handler of the https link can open it. If nothing can, they show a toast.
 */
package com.sylerel.medical.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object AppStoreUtils {

    /**
     * The developer id is read from a string resource, so a Context is needed to build the link.
     */
    fun getPublisherLink(context: Context) =
        "https://play.google.com/store/apps/developer?id=${context.getString(R.string.fs_team_id_in_the_play_store)}"

    @JvmStatic
    val appLink
        get() =
            "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary22"

    /**
     * The referrer value is already percent-encoded, with %3D for '=' and %26 for '&'. This keeps
     * both utm pairs inside the single referrer parameter instead of splitting into separate query
     * parameters.
     */
    @JvmStatic
    val appLink4Pdf
        get() =
            "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary22&referrer=utm_source%3Dourapps%26utm_term%3Dpdf"

    val appLink4About
        get() =
            "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary22&referrer=utm_source%3Dourapps%26utm_term%3Dabout"

    val appLink4Share
        get() =
            "https://shortlinks.example/programminglanguages"

    fun startPlayStoreForDeveloper(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getPublisherLink(context)))
            .setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                // Intent.setPackage returns the same intent, so clearing the package reuses it and
                // lets the system pick any activity for the URL.
                context.startActivity(intent.setPackage(null))// browser
            } catch (e: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }

    fun startPlayStoreForAppFromAbout(context: Context) {
        // appendQueryParameter encodes the referrer itself, so its value is written raw and gives
        // the same encoded URL as appLink4About.
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/apps/details")
                .appendQueryParameter("id", "com.soft24hours.dictionaries.dictionary22")
                .appendQueryParameter("referrer", "utm_source=ourapps&utm_term=about")
                .build())
            .setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(intent.setPackage(null))// browser
            } catch (e: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }
}
