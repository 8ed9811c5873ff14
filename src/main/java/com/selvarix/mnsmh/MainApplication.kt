/*
 * Initializes analytics at process start only if the Flutter-stored consent flag is already true;
 * otherwise MainActivity does it once consent is given. The init block publishes the instance
 * through the companion before onCreate runs.
 */
package com.selvarix.mnsmh

import android.app.Application
import android.content.Context

import ads.interstitial.UmengInitializer

class MainApplication : Application() {
    private val isPrivacyAgreed: Boolean
        get() = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        ).getBoolean("flutter.privacy_consent_agreed", false)

    companion object {
        lateinit var instance: MainApplication
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        if (isPrivacyAgreed) {
            UmengInitializer.initUmeng(this)
        }
    }
}
