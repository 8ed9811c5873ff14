/*
 * The app's resource ids that the activities show: the task title and the splash image.
 */
package ads.interstitial

import com.selvarix.mnsmh.R

object AppStrings {
    val appName = R.string.app_name
}

object AppImages {
    val splash = R.drawable.splash
}
