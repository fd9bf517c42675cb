/*
 * Runs two kinds of view animation: an endlessly repeating vertical bounce driven by a custom
 * easing curve, and helpers that load a raw Lottie resource, set repeat count and speed, and play
 * or cancel it. No state is kept between calls.
 */
package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Interpolator
import com.airbnb.lottie.LottieAnimationView

object PPSAnimationUtil {

    fun doBounceAnimation(targetView: View) {
        // Halves the fraction, applies a back-style cubic with s*1.525, then a quadratic ease-out;
        // at v=1, value ≈ -1.70 and the result ≈ -6.27.
        val interpolator = object : Interpolator {
            override fun getInterpolation(v: Float): Float {
                var value: Float = -1.0f
                var input = v / 2.0f
                val s = 1.70158f

                input /= 1f
                value = 2f * input * (input * ((s * 1.525f) + 1) * input - (s * 1.525f))
                return -1.0f * value * (value - 2.0f)
            }
        }
        // Moves the view down 25 px and back in each 800 ms cycle, repeating without end.
        val animator = ObjectAnimator.ofFloat(targetView, "translationY", 0f, 25f, 0f)
        animator.interpolator = interpolator
        animator.startDelay = 200
        animator.duration = 800
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
    }

    internal fun power(f: Float, d: Double): Float {
        return Math.pow(f.toDouble(), d).toFloat()
    }

    fun startAnimation(mAnimImage: LottieAnimationView,
                               rawRes: Int,
                               repeatCount: Int = 0,
                               animSpeed: Float = 1f,
                               animListener: Animator.AnimatorListener? = null) {
        mAnimImage.setAnimation(rawRes)
        mAnimImage.repeatCount = repeatCount
        mAnimImage.speed = animSpeed
        if (mAnimImage.isAnimating.not()) {
            mAnimImage.playAnimation()
        }
        // Removing first keeps the same listener from being attached twice across repeated calls.
        animListener?.let {
            mAnimImage.removeAnimatorListener(it)
            mAnimImage.addAnimatorListener(it)
        }
    }

    fun stopAnimation(mAnimImage: LottieAnimationView) {
        mAnimImage.cancelAnimation()
    }
}
