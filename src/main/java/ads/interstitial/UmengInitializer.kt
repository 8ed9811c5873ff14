/*
 * Sets up Umeng in guarded stages: preInit runs once, a granted policy result is submitted on
 * every call, and full init with encryption enabled runs once. @Synchronized and the two flags
 * keep each one-time step from running twice across threads.
 */
package ads.interstitial

import android.content.Context
import com.umeng.commonsdk.UMConfigure

object UmengInitializer {
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val CHANNEL = "channelshop"
    private var preInitDone = false
    private var initDone = false

    @Synchronized
    fun initUmeng(context: Context) {
        val applicationContext = context.applicationContext

        if (!preInitDone) {
            UMConfigure.preInit(
                applicationContext,
                APP_KEY,
                CHANNEL,
            )
            preInitDone = true
        }

        UMConfigure.submitPolicyGrantResult(applicationContext, true)

        if (initDone) return

        UMConfigure.setEncryptEnabled(true)
        UMConfigure.init(
            applicationContext,
            APP_KEY,
            CHANNEL,
            UMConfigure.DEVICE_TYPE_PHONE,
            null,
        )
        initDone = true
    }
}
