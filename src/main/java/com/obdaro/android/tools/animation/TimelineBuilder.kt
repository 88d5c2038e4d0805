/*
 * Collects Android keyframes for one property over a KeyFrameSceneBuilder scene and turns them
 * into an ObjectAnimator. A timeline is created with optional fixed start and end values, addFrame
 * appends keyframes whose frame indexes the scene converts to fractions, and animator assembles
 * the list with the start value first and the end value last. The stored list is never sorted, so
 * it keeps frames in the order addFrame was called.
 */
package com.obdaro.android.tools.animation

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.Interpolator

sealed class TimelineBuilder(private val master:KeyFrameSceneBuilder, private val startFrame: Keyframe?, private val endFrame: Keyframe?)  {
    class IntTimeline private constructor(master: KeyFrameSceneBuilder, startFrame: Keyframe?, endFrame: Keyframe?) : TimelineBuilder( master, startFrame, endFrame) {
        internal fun at(frame: Int): FrameBuilder.IntBuilder {
            return FrameBuilder.IntBuilder(this, frame)
        }

        companion object {
            internal fun create( master: KeyFrameSceneBuilder, startValue: Int, endValue: Int) : IntTimeline {
                // A value equal to NO_FRAME (-1) leaves that end open, so -1 cannot serve as a
                // real start or end value; any other value is pinned at fraction 0 or 1.
                return IntTimeline(master,
                        if (startValue == KeyFrameSceneBuilder.NO_FRAME) null else Keyframe.ofInt(0f, startValue),
                        if (endValue == KeyFrameSceneBuilder.NO_FRAME) null else Keyframe.ofInt(1f, endValue)
                )
            }
        }
    }

    class FloatTimeline private constructor( master: KeyFrameSceneBuilder, startFrame: Keyframe?, endFrame: Keyframe?) : TimelineBuilder( master, startFrame, endFrame) {
        internal fun at(frame: Int): FrameBuilder.FloatBuilder {
            return FrameBuilder.FloatBuilder(this, frame)
        }

        companion object {
            internal fun create(master: KeyFrameSceneBuilder, startValue: Float, endValue: Float) : FloatTimeline {
                // The same sentinel check, with NO_FRAME widened to -1f for the float comparison.
                return FloatTimeline(master,
                        if (startValue == KeyFrameSceneBuilder.NO_FRAME+0f) null else Keyframe.ofFloat(0f, startValue),
                        if (endValue == KeyFrameSceneBuilder.NO_FRAME+0f) null else Keyframe.ofFloat(1f, endValue)
                )
            }
        }
    }


    private val keyframes: MutableList<Keyframe> = mutableListOf()

    fun animator(target: Any, property : String) : ObjectAnimator {
        // Built from a copy on each call, so calling animator more than once does not grow the
        // stored list.
        val keyframes = createKeyList()
        return ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofKeyframe(property, *keyframes))
    }

    /**
     * Frames go through the scene's range check, so an index outside 0..totalFrames-1 throws
     * IllegalArgumentException. The interpolator is set only on the start keyframe, and an
     * endFrame of NO_FRAME adds a single keyframe.
     */
    internal fun addFrame(builder: FrameBuilder<*>, startFrame: Int, endFrame: Int, interpolator: Interpolator?) {
        val keyframe = builder.getStartFrame(master.convertFrame(startFrame))
        if (interpolator != null) {
            keyframe.interpolator = interpolator
        }
        keyframes.add(keyframe)
        if (endFrame != KeyFrameSceneBuilder.NO_FRAME) {
            keyframes.add(builder.getEndFrame( master.convertFrame(endFrame)))
        }

    }

    /**
     * Example: a set start value, added frames at 0.2 and 0.6 and a set end value give [0f, 0.2,
     * 0.6, 1f].
     */
    private fun createKeyList(): Array<Keyframe> {
        val keyFrameList : MutableList<Keyframe> = ArrayList<Keyframe>(keyframes)
        startFrame?.let {
            keyFrameList.add(0, it)
        }
        endFrame?.let{
            keyFrameList.add(it)
        }
        return keyFrameList.toTypedArray()
    }
}
