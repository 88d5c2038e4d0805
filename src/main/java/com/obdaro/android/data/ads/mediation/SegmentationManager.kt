/*
 * Builds the ad-targeting segments, each a key plus a string value, chosen by the two constructor
 * flags. The list is built on first read of segments and copied into an immutable list, NcAb first
 * and then Adomik. An NcAb value is fixed once computed, while an Adomik value is rerolled on
 * every read.
 */
package com.obdaro.android.data.ads.mediation

import com.obdaro.android.ui.application.AppStateManager
import com.google.common.collect.ImmutableList
import kotlin.math.floor

/**
 * Segmentation manager manages and exposes segmentation target/values to ad-serving libraries.
 */
class SegmentationManager(enableNcAbSegment: Boolean, enableAdomik: Boolean) {

    sealed class Segment(val key: String) {
        /**
         * The when needs no else branch because the class is sealed and has only these two
         * subclasses.
         */
        val value: String
            get() = when(this) {
                is NcAb -> segment
                is Adomik -> segment
            }

        class NcAb(stableId: Int) : Segment(NC_AB_SEG_KEY) {
            val segment by lazy {
                // A stable id of 3 gives "seg03", while 10 or -1 gives "seg_none".
                when(stableId in 0..9) {
                    true -> "$NC_AB_SEG_PREFIX$stableId"
                    false -> NC_AB_SEG_NONE
                }
            }

            companion object {
                private const val NC_AB_SEG_KEY = "nc_ab_seg"
                private const val NC_AB_SEG_NONE = "seg_none"
                private const val NC_AB_SEG_PREFIX = "seg0"
            }
        }

        class Adomik : Segment(ADOMIK_AD_SEG_KEY) {
            val segment
                get() = computeSegmentName(Math.random()) // A new roll is made on every access

            internal fun computeSegmentName(roll: Double): String {
                return when {
                    // A roll of 0.057 gives floor(5.7) = 5, so "ad_ex5". Rolls below 0.09 give
                    // ad_ex0 to ad_ex8, rolls from 0.09 to 0.1 give ad_bc, and the rest give
                    // ad_opt.
                    roll < 0.09 -> "$ADOMIK_EX${floor(roll * 100).toInt()}"
                    roll < 0.1 -> ADOMIK_BC
                    else -> ADOMIK_OPT
                }
            }

            companion object {
                private const val ADOMIK_AD_SEG_KEY = "ad_group"
                private const val ADOMIK_EX = "ad_ex"
                private const val ADOMIK_BC = "ad_bc"
                private const val ADOMIK_OPT = "ad_opt"
            }
        }
    }

    val segments: List<Segment> by lazy {
        ArrayList<Segment>().let { list ->
            if (enableNcAbSegment) {
                // The stable segment id is read once, at the first access of segments, not at
                // construction.
                list.add(Segment.NcAb(AppStateManager.getStableSegmentId()))
            }
            if (enableAdomik) {
                list.add(Segment.Adomik())
            }
            return@let list
        }.let { ImmutableList.copyOf(it) }
    }
}
