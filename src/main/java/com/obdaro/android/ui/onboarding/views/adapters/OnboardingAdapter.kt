/*
 * Builds the onboarding page list once, at construction, from the flags the activity passes, and
 * records where each kind of page sits. Pages are added in a fixed order: push, then topic
 * selection (only together with push and channels), then weather location, then CCPA (unless an
 * external privacy provider is used). Each index field starts at -1 and takes the next position
 * when its flag is set. getItem and getCount read the built list, and only the page shown is
 * resumed.
 */
package com.obdaro.android.ui.onboarding.views.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.obdaro.android.ui.onboarding.views.fragments.OnboardingCcpaFragment
import com.obdaro.android.ui.onboarding.views.fragments.OnboardingChannelPushFragment
import com.obdaro.android.ui.onboarding.views.fragments.OnboardingTopicSelectionFragment
import com.obdaro.android.ui.onboarding.views.fragments.OnboardingWeatherLocationFragment

internal class OnboardingAdapter(tint: Int, manager: FragmentManager, hasChannels: Boolean, push: Boolean, location: Boolean, ccpa: Boolean, isAppUsesExternPrivacyProvider: Boolean) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var pushIndex: Int = -1
    var topicIndex: Int = -1
    var locationIndex: Int = -1
    var ccpaIndex: Int = -1

    var fragments: List<Fragment>

    init {
        var position = 0
        val mutableList = ArrayList<Fragment>()
        if (push) {
            pushIndex = position++
            mutableList.add(OnboardingChannelPushFragment.newInstance(hasChannels, tint))
            if (hasChannels) {
                topicIndex = position++
                mutableList.add(OnboardingTopicSelectionFragment.newInstance(location, tint))
            }
        }
        if (location) {
            locationIndex = position++
            mutableList.add((OnboardingWeatherLocationFragment.newInstance(tint, !ccpa)))
        }
        if (ccpa) {
            ccpaIndex = position++
            if (!isAppUsesExternPrivacyProvider) {
                mutableList.add(OnboardingCcpaFragment.newInstance(tint))
            }
        }
        fragments = mutableList
    }

    /**
     * Returns the prebuilt instance, so a direct call such as the one in skipPush sees the same
     * object the pager shows. A position outside the list throws.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
