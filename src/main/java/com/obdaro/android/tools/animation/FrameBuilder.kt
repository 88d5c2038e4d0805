/*
 * Builds one keyframe of a typed timeline. The value call stores the value, registers this builder
 * with its TimelineBuilder at the frame, and returns the timeline so calls can chain.
 * getStartFrame and getEndFrame turn the stored value into an Android Keyframe at a given
 * fraction. Both use the same value, so the value stays flat between a frame and its end frame.
 */
package com.obdaro.android.tools.animation

import android.animation.Keyframe
import android.view.animation.Interpolator

/**
 * Adds a value to a timeline at a frame; the value holds until the end frame when one is given.
 */
sealed class FrameBuilder<T>(private val timeline: TimelineBuilder, private val frame: Int) {
    protected abstract val value: T

    internal abstract fun getStartFrame(fraction: Float): Keyframe

    internal fun getEndFrame(fraction: Float): Keyframe = getStartFrame(fraction)

    protected fun add(endFrame: Int, interpolator: Interpolator?) =
        timeline.addFrame(this, frame, endFrame, interpolator)

    class IntBuilder(private val timeline: TimelineBuilder.IntTimeline, frame: Int) : FrameBuilder<Int>(timeline, frame) {
        // This is 0 until value() is called, and only value() changes it.
        override var value = 0
            private set

        // endFrame defaults to NO_FRAME when the value has no end frame. A null interpolator is
        // passed on to addFrame unchanged.
        fun value(value: Int, endFrame: Int = KeyFrameSceneBuilder.NO_FRAME, interpolator: Interpolator? = null): TimelineBuilder.IntTimeline {
            this.value = value
            add(endFrame, interpolator)
            return timeline
        }

        override fun getStartFrame(fraction: Float): Keyframe = Keyframe.ofInt(fraction, value)
    }

    class FloatBuilder(private val timeline: TimelineBuilder.FloatTimeline, frame: Int) : FrameBuilder<Float>(timeline, frame) {
        override var value = 0f
            private set

        fun value(value: Float, endFrame: Int = KeyFrameSceneBuilder.NO_FRAME, interpolator: Interpolator? = null): TimelineBuilder.FloatTimeline {
            this.value = value
            add(endFrame, interpolator)
            return timeline
        }

        override fun getStartFrame(fraction: Float): Keyframe = Keyframe.ofFloat(fraction, value)
    }
}
