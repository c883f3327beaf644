/*
 * Per-frame callback for an Animatable that copies its current angle into a float state, so
 * anything reading that state redraws at the new rotation.
 */
package com.example.VelaGen.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

/**
 * 动画更新器用于更新旋转角度状态
 * 当动画进行时，此函数会被调用以更新`rotationAngle`的值
 *
 * @param rotationAngle 旋转角度的MutableFloatState状态
 */
internal class RotationAnimationUpdate(private val rotationAngle: MutableFloatState) :
    (Animatable<Float, AnimationVector1D>) -> Unit {
    /**
     * Gets the Animatable itself, and its value is the animated float for this frame.
     */
    override fun invoke(animatable: Animatable<Float, AnimationVector1D>) {
        rotationAngle.floatValue = animatable.value // 更新旋转角度状态
    }
}
