/*
 * Holds a scene length in frames and creates int or float timelines bound to it; those timelines
 * call convertFrame to turn a frame index into a keyframe fraction.
 */
package com.obdaro.android.tools.animation

import com.google.common.base.Preconditions

class KeyFrameSceneBuilder(val totalFrames: Int) {
    fun ofInts(startValue: Int, endValue: Int) : TimelineBuilder.IntTimeline {
        return TimelineBuilder.IntTimeline.create(this, startValue, endValue)
    }

    fun ofFloats(startValue: Float, endValue: Float) : TimelineBuilder.FloatTimeline {
        return TimelineBuilder.FloatTimeline.create(this, startValue, endValue)
    }

    internal fun convertFrame(frame: Int):Float {
        Preconditions.checkArgument(frame >=0 && frame <= totalFrames-1,
                "Unable to convert frame that is outside of the scene: $frame")

        // Frame 5 of 10 gives 0.5; the last valid frame, totalFrames-1, stays below the 1f used
        // for a timeline's end value.
        return ((frame + 0f)/(totalFrames + 0f))
    }

    companion object {
        var NO_FRAME = -1
    }
}
