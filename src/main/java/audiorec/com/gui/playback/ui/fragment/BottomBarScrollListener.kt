/*
 * Keeps a bottom bar in step with a RecyclerView's scrolling and keeps the list's bottom padding
 * equal to the part of the bar still on screen. While the list scrolls, onScrolled slides the bar
 * down by each scroll delta, clamped between fully shown (translationY 0) and fully hidden
 * (translationY equal to its height). When scrolling stops, onScrollStateChanged snaps a
 * half-hidden bar to whichever end is nearer. Nothing moves while the presenter reports playback,
 * or when too little of the list is left below the screen.
 */
package audiorec.com.gui.playback.ui.fragment

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BottomBarScrollListener(
        private val bottomView: View,
        private val presenter: PlayerFragmentPresenter)
    : RecyclerView.OnScrollListener() {

    /**
     * Called when RecyclerView changes its scrollState
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return
        }

        // A bar at translation t of height h snaps back when t is no more than h minus t. With
        // h=100 and t=30, min(70, 30) is 30, so it slides in; with t=70, min(30, 70) is 30, not
        // 70, so it hides.
        if (bottomView.getTranslationY() != 0f) {
            val maxExpandTranslation = Math.abs(bottomView.getTranslationY())

            val translation = Math.min(
                    Math.abs(bottomView.getTranslationY() - bottomView.getHeight()),
                    maxExpandTranslation)

            if (translation == maxExpandTranslation) {
                val animator = bottomView.animate().translationY(0F)
                animator
                        .setInterpolator(AccelerateInterpolator(1F))
                        .start()

                // The padding is restored only after the animator's duration, so the list does not
                // grow its bottom gap before the bar has slid back in.
                bottomView.postDelayed({
                    recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            bottomView.height)
                }, animator.getDuration())

            } else {
                // Padding is cleared before hiding, so the list can use the space the bar is
                // leaving.
                recyclerView.setPadding(
                        recyclerView.paddingLeft,
                        recyclerView.paddingTop,
                        recyclerView.paddingRight,
                        0)

                bottomView.animate()
                        .translationY(bottomView.height.toFloat())
                        .setInterpolator(DecelerateInterpolator(1F))
                        .start()
            }
        }
    }

    /**
     * Called when RecyclerView is Scrolled
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if (dy == 0) {
            return
        }

        val isPlaying = presenter.playbackControls.isPlaying

        if (isPlaying) {
            return
        }

        // Bar height is the largest translation, the point where the bar is fully hidden.
        val maxVisibility = bottomView.height.toFloat()

        // dont hide controls if recyclerView can't scroll
        if (recyclerView.childCount > 0 && bottomView.translationY == 0f) {
            // Rows below the last visible item are estimated from the first child's height. This
            // assumes a LinearLayoutManager and a non-null adapter. For example, a 100 px bar, 60
            // px rows, 20 items and last visible position 17 give (20-17-1)*60 = 120, which is
            // below 200, so the bar stays.
            val childView = recyclerView.getChildAt(0)
            val childHeight = childView.height

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val adapter = recyclerView.adapter

            val paddingFromTheEndOfList = (adapter!!.itemCount -lastVisibleItemPosition -1) * childHeight

            if (paddingFromTheEndOfList < 2 * maxVisibility) {
                return
            }
        }

        if (bottomView.translationY >= maxVisibility && dy > 0) {
            return
        }

        if (bottomView.translationY <= 0 && dy < 0) {
            return
        }

        // The result is clamped to [0, height]. For example, h=100, t=40 and dy=80 give 120, which
        // becomes 100, and the padding becomes 0.
        var translation = bottomView.translationY + dy
        if (translation > maxVisibility) {
            translation = maxVisibility
        }
        if (translation < 0) {
            translation = 0f
        }
        bottomView.translationY = translation
        recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                (maxVisibility - translation).toInt())
    }
}
