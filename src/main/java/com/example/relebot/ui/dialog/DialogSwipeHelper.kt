/*
 * Adds swipe gestures to dialog views through touch listeners. One is a horizontal drag that
 * cycles through numbered sockets with a slide-out then slide-in animation, and the other is a
 * downward drag that fires a callback. Both attach methods follow the same path: ACTION_DOWN
 * resets the drag and starts a VelocityTracker, and ACTION_MOVE activates the swipe only once the
 * drag is mostly along one axis and past a density-scaled distance. After that the view follows
 * the finger until a fling or ACTION_UP decides between committing and springing back. Gesture
 * state lives in local variables captured by the listener closures, so each attach call keeps its
 * own state.
 */
package com.example.relebot.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds only the activity, which is used for display metrics and as the GestureDetector context;
 * all per-gesture state lives inside the attach methods.
 */
class DialogSwipeHelper(
    private val activity: AppCompatActivity
) {

    /**
     * Pixel fields are already multiplied by density, while the velocity stays unscaled and is
     * compared against pixels per second from VelocityTracker and GestureDetector.
     */
    private data class SwipeMetrics(
        val dragActivationPx: Float,
        val commitThresholdPx: Float,
        val minFlingVelocity: Float,
        val maxDragHorizontalPx: Float,
        val maxDragVerticalPx: Float,
        val slideDistancePx: Float,
        val edgeOffsetPx: Float,
        val animDurationMs: Long,
        val exitAnimDurationMs: Long,
        val enterAnimDurationMs: Long
    )

    companion object {
        private const val DRAG_ACTIVATION_DP = 28f
        private const val COMMIT_THRESHOLD_DP = 72f
        private const val MIN_FLING_VELOCITY = 120f
        /**
         * The drag along the main axis must exceed the other axis by 20 percent; for example,
         * dragX 60 and dragY 45 gives 45 * 1.2 = 54, and 60 > 54 counts as horizontal.
         */
        private const val AXIS_DOMINANCE_RATIO = 1.2f
        private const val MAX_DRAG_HORIZONTAL_DP = 180f
        private const val MAX_DRAG_VERTICAL_DP = 120f
        private const val SLIDE_DISTANCE_DP = 120f
        private const val EDGE_OFFSET_DP = 32f
        private const val ANIM_DURATION_MS = 450L
        private const val EXIT_ANIM_DURATION_MS = 150L
        private const val ENTER_ANIM_DURATION_MS = 600L
    }

    /**
     * Converts the dp constants to pixels for the given density. For the edge offset at density 2,
     * the result is 32 * 2 - 25 = 39 px. At density 0.75 it would be 24 - 25 = -1, so it is raised
     * to the floor of 1.5 px.
     */
    private fun swipeMetrics(density: Float): SwipeMetrics {
        val slideDistancePx = SLIDE_DISTANCE_DP * density
        return SwipeMetrics(
            dragActivationPx = DRAG_ACTIVATION_DP * density,
            commitThresholdPx = COMMIT_THRESHOLD_DP * density,
            minFlingVelocity = MIN_FLING_VELOCITY,
            maxDragHorizontalPx = MAX_DRAG_HORIZONTAL_DP * density,
            maxDragVerticalPx = MAX_DRAG_VERTICAL_DP * density,
            slideDistancePx = slideDistancePx,
            edgeOffsetPx = (EDGE_OFFSET_DP * density - 25f).coerceAtLeast(density * 2f),
            animDurationMs = ANIM_DURATION_MS,
            exitAnimDurationMs = EXIT_ANIM_DURATION_MS,
            enterAnimDurationMs = ENTER_ANIM_DURATION_MS
        )
    }

    /**
     * Sockets are numbered from 1, and socket n corresponds to child n - 1 of
     * socketButtonsContainer. The returned function lets callers jump straight to a socket with
     * the same animation, and it does nothing when that socket is already current.
     */
    fun attachSocketSwipeToView(
        view: View,
        socketButtonsContainer: LinearLayout,
        socketCount: () -> Int,
        getCurrentSocket: () -> Int,
        onSwitchToSocket: (Int) -> Unit
    ): (Int) -> Unit {
        val density = activity.resources.displayMetrics.density
        val metrics = swipeMetrics(density)
        val screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()

        // Looks for contentFrame inside the first child of view. If view is not a ViewGroup or no
        // such frame exists, the whole view is translated instead.
        val contentRoot = (view as? ViewGroup)?.getChildAt(0) as? ViewGroup
        val contentView = contentRoot?.findViewById<View>(R.id.contentFrame) ?: view

        // These locals are shared by the touch listener, the gesture detector and the animators of
        // this one attachment.
        var swipeActivated = false
        var dragStartX = 0f
        var dragStartY = 0f
        var isSwitchAnimating = false
        var handledByFling = false
        var velocityTracker: VelocityTracker? = null

        // Springs contentView back to its resting position and starts no animator when it is
        // already at zero.
        fun animateBackToZero() {
            val startX = contentView.translationX
            if (startX == 0f) return

            ValueAnimator.ofFloat(startX, 0f).apply {
                duration = metrics.animDurationMs
                addUpdateListener { contentView.translationX = it.animatedValue as Float }
                start()
            }
        }

        fun switchToSocketTarget(targetSocket: Int) {
            if (targetSocket == getCurrentSocket()) return
            // A request made while an exit or enter animation runs is dropped, not queued.
            if (isSwitchAnimating) return
            if (socketCount() <= 0) return

            val targetIndex = targetSocket - 1
            // Ignores targets that have no matching button in the container.
            if (targetIndex !in 0 until socketButtonsContainer.childCount) return

            val goingToNext = targetSocket > getCurrentSocket()
            // The distance is at least the screen width, plus the edge offset so the content
            // leaves the screen completely. For example, screenWidth 1080, view width 900 and
            // slideDistancePx 240 give max(1080, 900) + 39 = 1119 px.
            val slideDistance = max(screenWidth, contentView.width.toFloat().coerceAtLeast(metrics.slideDistancePx)) + metrics.edgeOffsetPx
            // Starting from the current translation lets the exit continue from wherever the
            // finger left the content.
            val exitStartX = contentView.translationX
            val exitEndX = if (goingToNext) -slideDistance else slideDistance
            isSwitchAnimating = true

            val exitAnim = ValueAnimator.ofFloat(exitStartX, exitEndX).apply {
                duration = metrics.exitAnimDurationMs
                interpolator = LinearInterpolator()
                addUpdateListener { contentView.translationX = it.animatedValue as Float }
            }

            exitAnim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The socket is switched only after the exit finishes, while the content is
                    // off screen.
                    onSwitchToSocket(targetSocket)

                    // The new content enters from the side opposite to the exit direction
                    val enterStartX = if (goingToNext) {
                        // The distance is recomputed here because the content width can change
                        // after onSwitchToSocket.
                        max(screenWidth, contentView.width.toFloat().coerceAtLeast(metrics.slideDistancePx)) + metrics.edgeOffsetPx
                    } else {
                        -max(screenWidth, contentView.width.toFloat().coerceAtLeast(metrics.slideDistancePx)) - metrics.edgeOffsetPx
                    }
                    // Placing the content at the far side before the animator starts keeps it from
                    // showing a frame at the exit position.
                    contentView.translationX = enterStartX

                    ValueAnimator.ofFloat(enterStartX, 0f).apply {
                        duration = metrics.enterAnimDurationMs
                        interpolator = DecelerateInterpolator(1.8f)
                        addUpdateListener { contentView.translationX = it.animatedValue as Float }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // The guard clears only once the new content has fully entered.
                                isSwitchAnimating = false
                            }
                        })
                        start()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    isSwitchAnimating = false
                }
            })

            exitAnim.start()
        }

        // Sockets wrap around in both directions
        fun switchToSocket(goingToNext: Boolean) {
            // With 4 sockets, next from 4 gives 1 and previous from 1 gives 4.
            val totalSockets = socketCount()
            if (totalSockets <= 0) return

            val currentSocket = getCurrentSocket()
            val targetSocket = if (goingToNext) {
                if (currentSocket >= totalSockets) 1 else currentSocket + 1
            } else {
                if (currentSocket <= 1) totalSockets else currentSocket - 1
            }

            // With a single socket, both directions wrap back to the current one, so nothing
            // happens.
            if (targetSocket == currentSocket) return

            switchToSocketTarget(targetSocket)
        }

        val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Flings count only after the touch listener has activated the horizontal swipe.
                if (!swipeActivated) return false

                if (e1 == null) return false
                // Equal velocities on both axes count as horizontal.
                val isHorizontalFling = abs(velocityY) <= abs(velocityX)
                if (!isHorizontalFling) return false

                val totalSockets = socketCount()
                if (totalSockets <= 0) return false

                val currentSocket = getCurrentSocket()
                // Negative velocityX, a leftward motion, selects the next socket, which matches
                // the content exiting to the left in switchToSocketTarget.
                val isSwipingRight = velocityX < 0
                val targetSocket = if (isSwipingRight) {
                    if (currentSocket >= totalSockets) 1 else currentSocket + 1
                } else {
                    if (currentSocket <= 1) totalSockets else currentSocket - 1
                }

                // Set before the outcome is known so that the ACTION_UP branch does not decide the
                // gesture a second time.
                handledByFling = true

                if (targetSocket == currentSocket) {
                    animateBackToZero()
                    return true
                }

                val targetIndex = targetSocket - 1
                if (targetIndex !in 0 until socketButtonsContainer.childCount) return false

                // Either a fast enough fling or a large enough drag commits. At density 2 the drag
                // threshold is 72 * 2 = 144 px.
                val shouldSwitch = abs(velocityX) >= metrics.minFlingVelocity ||
                    abs(contentView.translationX) >= metrics.commitThresholdPx
                if (shouldSwitch) {
                    switchToSocket(isSwipingRight)
                } else {
                    animateBackToZero()
                }

                return true
            }
        })

        view.setOnTouchListener(View.OnTouchListener { v, event ->
            velocityTracker?.addMovement(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Releases a tracker left over from a gesture that did not end with UP or
                    // CANCEL.
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(event)

                    dragStartX = event.x
                    dragStartY = event.y
                    swipeActivated = false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (swipeActivated) {
                        if (!handledByFling) {
                            // Velocity is computed in pixels per second, in the same units as
                            // minFlingVelocity.
                            velocityTracker?.computeCurrentVelocity(1000)
                            val velX = velocityTracker?.xVelocity ?: 0f
                            val velY = velocityTracker?.yVelocity ?: 0f
                            val translation = contentView.translationX

                            val totalSockets = socketCount()
                            val currentSocket = getCurrentSocket()
                            // true means the next socket, false means the previous one, and null
                            // means spring back. Velocity decides only when it is fast enough and
                            // mostly horizontal; otherwise the sign of the translation decides.
                            // For example, translation -150 against a threshold of 144 gives true.
                            val direction: Boolean? = if (totalSockets > 0) {
                                when {
                                    abs(velX) >= metrics.minFlingVelocity && abs(velX) > abs(velY) -> {
                                        velX < 0f
                                    }
                                    abs(translation) >= metrics.commitThresholdPx -> {
                                        translation < 0f
                                    }
                                    else -> null
                                }
                            } else null

                            if (direction != null) {
                                val targetSocket = if (direction) {
                                    if (currentSocket >= totalSockets) 1 else currentSocket + 1
                                } else {
                                    if (currentSocket <= 1) totalSockets else currentSocket - 1
                                }
                                if (targetSocket != currentSocket) {
                                    switchToSocket(direction)
                                } else {
                                    animateBackToZero()
                                }
                            } else {
                                animateBackToZero()
                            }
                        } else {
                            // When a fling already handled the gesture, the view's click is
                            // performed here.
                            v.performClick()
                        }
                    } else {
                        // Even without an activated swipe, any leftover offset is returned to zero
                        // on release.
                        if (contentView.translationX != 0f) {
                            animateBackToZero()
                        }
                    }
                    // All flags and the tracker are reset so the next ACTION_DOWN starts clean.
                    handledByFling = false

                    swipeActivated = false
                    velocityTracker?.recycle()
                    velocityTracker = null
                }
            }

            // MOVE is handled after the when block, so the tracker has already recorded the event.
            if (event.action == MotionEvent.ACTION_MOVE) {
                val dragX = event.x - dragStartX
                val dragY = event.y - dragStartY

                if (!swipeActivated) {
                    // Until activation, the listener returns false and leaves the event to other
                    // handlers. Because dragX is measured from ACTION_DOWN, the first active frame
                    // jumps straight to the full offset, which is at least 56 px at density 2.
                    val isHorizontalIntent = abs(dragX) > abs(dragY) * AXIS_DOMINANCE_RATIO
                    if (!isHorizontalIntent || abs(dragX) < metrics.dragActivationPx) {
                        return@OnTouchListener false
                    }
                    swipeActivated = true
                }

                // At density 2 the content follows the finger only within ±360 px.
                val clampedX = dragX.coerceIn(-metrics.maxDragHorizontalPx, metrics.maxDragHorizontalPx)
                contentView.translationX = clampedX
                // The detector is fed only MOVE events that arrive after activation.
                gestureDetector.onTouchEvent(event)
                return@OnTouchListener true
            }

            if (swipeActivated) {
                gestureDetector.onTouchEvent(event)
                return@OnTouchListener true
            }

            false
        })

        // This closure shares isSwitchAnimating with the swipe path, so a programmatic switch is
        // also blocked while an animation runs.
        return { targetSocket ->
            if (targetSocket != getCurrentSocket()) {
                switchToSocketTarget(targetSocket)
            }
        }
    }

    /**
     * Installs one shared listener on every view in touchSources and moves blockToAnimate down
     * with the drag. onTrigger runs when the gesture commits, and the block springs back
     * afterwards whether or not it triggered.
     */
    fun attachSwipeDownToView(
        blockToAnimate: View,
        touchSources: List<View>,
        onTrigger: () -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        val metrics = swipeMetrics(density)

        var swipeActivated = false
        var dragStartX = 0f
        var dragStartY = 0f
        var handledByFling = false
        var velocityTracker: VelocityTracker? = null

        fun animateBackToZero() {
            val startY = blockToAnimate.translationY
            if (startY == 0f) return

            ValueAnimator.ofFloat(startY, 0f).apply {
                duration = metrics.animDurationMs
                addUpdateListener { blockToAnimate.translationY = it.animatedValue as Float }
                start()
            }
        }

        val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                if (!swipeActivated) return false
                if (e1 == null) return false
                // This checks only that the fling is mostly vertical; the downward direction comes
                // from the positive velocityY required below.
                val isDownward = abs(velocityX) <= abs(velocityY)
                if (!isDownward) return false

                handledByFling = true
                // Commits on either enough drag distance or a fast enough downward fling.
                if (
                    blockToAnimate.translationY >= metrics.commitThresholdPx ||
                    velocityY >= metrics.minFlingVelocity
                ) {
                    onTrigger.invoke()
                }
                animateBackToZero()
                return true
            }
        })

        val touchListener = View.OnTouchListener { _, event ->
            velocityTracker?.addMovement(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(event)

                    dragStartX = event.x
                    dragStartY = event.y
                    swipeActivated = false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (swipeActivated) {
                        if (!handledByFling) {
                            velocityTracker?.computeCurrentVelocity(1000)
                            val velX = velocityTracker?.xVelocity ?: 0f
                            val velY = velocityTracker?.yVelocity ?: 0f
                            // The release velocity counts only when it points downward and exceeds
                            // the horizontal component.
                            val shouldTrigger = blockToAnimate.translationY >= metrics.commitThresholdPx ||
                                (velY >= metrics.minFlingVelocity && velY > abs(velX))
                            if (shouldTrigger) {
                                onTrigger.invoke()
                            }
                            animateBackToZero()
                        }
                    } else if (blockToAnimate.translationY != 0f) {
                        animateBackToZero()
                    }

                    handledByFling = false
                    swipeActivated = false
                    velocityTracker?.recycle()
                    velocityTracker = null
                }
            }

            if (event.action == MotionEvent.ACTION_MOVE) {
                val dragX = event.x - dragStartX
                val dragY = event.y - dragStartY

                if (!swipeActivated) {
                    // Only downward drags can activate, so upward drags are passed on untouched.
                    val isDownIntent = dragY > 0 && abs(dragY) > abs(dragX) * AXIS_DOMINANCE_RATIO
                    if (!isDownIntent || abs(dragY) < metrics.dragActivationPx) {
                        return@OnTouchListener false
                    }
                    swipeActivated = true
                }

                // The block moves only between 0 and 120 dp below its position, never upward.
                val clampedY = dragY.coerceIn(0f, metrics.maxDragVerticalPx)
                blockToAnimate.translationY = clampedY
                gestureDetector.onTouchEvent(event)
                return@OnTouchListener true
            }

            if (swipeActivated) {
                gestureDetector.onTouchEvent(event)
                return@OnTouchListener true
            }

            false
        }

        // Every source gets the same listener instance, so all of them share one set of gesture
        // variables.
        touchSources.forEach { it.setOnTouchListener(touchListener) }
    }

}
