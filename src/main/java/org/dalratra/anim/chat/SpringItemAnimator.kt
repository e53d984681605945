/*
 * Animates RecyclerView item adds, removes and moves with springs, and finishes changes between
 * different holders at once without animation. The animate methods only queue holders, snapping
 * the view to its starting state. runPendingAnimations then starts every queued removal, move and
 * add in a single pass. Each started holder records how many springs are in flight in running and
 * its Kind in runningKind. Every spring's end callback calls end, which counts down and, at zero,
 * resets the view and dispatches the matching finished event. endAnimation and endAnimations flush
 * queued holders at once.
 */
package org.dalratra.anim.chat

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.finishSprings
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * RecyclerView 列表项弹簧动效：进入=从底部缩放弹入（alpha+scale+位移），删除=朝 pivot 一侧淡出缩小（alpha+scale），
 * move=弹簧回到新位置。change 动画关闭。
 */
class SpringItemAnimator(
    /** pivot 是否对齐右边；默认 false（左侧） */
    private val pivotRight: (RecyclerView.ViewHolder) -> Boolean = { false },
    private val moveSpring: Spring = IosSpring.snappy,
    private val addSpring: Spring = IosSpring.snappy,
) : SimpleItemAnimator() {

    // Filled by the animate methods and emptied at the end of runPendingAnimations.
    private val pendingAdds = ArrayList<RecyclerView.ViewHolder>()
    private val pendingRemoves = ArrayList<RecyclerView.ViewHolder>()
    private val pendingMoves = ArrayList<Move>()
    // dx and dy are the view's start offset from its final layout position, already applied as
    // translation when queued.
    private class Move(val holder: RecyclerView.ViewHolder, val dx: Int, val dy: Int)
    // 每个 holder 在途弹簧数（全部回调结束后才 dispatch finished）
    private val running = HashMap<RecyclerView.ViewHolder, Int>()
    // end reads this to pick which dispatch method reports completion.
    private val runningKind = HashMap<RecyclerView.ViewHolder, Kind>()
    private enum class Kind { ADD, REMOVE, MOVE, CHANGE_NEW }

    init {
        // With this off, RecyclerView reuses the same holder for updates, so animateChange sees
        // oldHolder === newHolder and falls through to a move.
        supportsChangeAnimations = false
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        // Finishes any queued or running animation first; alpha 0 keeps the item hidden until its
        // springs start.
        endAnimation(holder)
        val v = holder.itemView
        v.springSnap(ViewProperty.ALPHA, 0f)
        pendingAdds += holder
        return true
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        pendingRemoves += holder
        return true
    }

    override fun animateMove(
        holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int,
    ): Boolean {
        val v = holder.itemView
        // The current translation is added so an interrupted move continues from where the view is
        // drawn. It is read before endAnimation, which can reset translation. Example: fromY 100,
        // translationY -20, toY 40 gives startY 80, dy 40.
        val startX = fromX + v.translationX.toInt()
        val startY = fromY + v.translationY.toInt()
        endAnimation(holder)
        val dx = startX - toX
        val dy = startY - toY
        // No offset means nothing to animate, so it finishes now and returns false.
        if (dx == 0 && dy == 0) {
            dispatchMoveFinished(holder)
            return false
        }
        v.springSnap(ViewProperty.TRANSLATION_X, dx.toFloat())
        v.springSnap(ViewProperty.TRANSLATION_Y, dy.toFloat())
        pendingMoves += Move(holder, dx, dy)
        return true
    }

    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder?,
        fromLeft: Int, fromTop: Int, toLeft: Int, toTop: Int,
    ): Boolean = if (oldHolder === newHolder) {
        animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop)
    } else {
        endAnimation(oldHolder)
        dispatchChangeFinished(oldHolder, true)
        newHolder?.let { endAnimation(it); dispatchChangeFinished(it, false) }
        false
    }

    override fun runPendingAnimations() {
        for (holder in pendingRemoves) {
            val v = holder.itemView
            dispatchRemoveStarting(holder)
            // The count must equal the number of springTo calls with end callbacks below, or
            // finish is dispatched too early or never.
            start(holder, Kind.REMOVE, 2)
            // 删除：alpha→0 + scale→0.8，pivot 对齐 pivotRight 指定的一侧
            v.pivotX = if (pivotRight(holder)) v.width.toFloat() else 0f
            v.pivotY = v.height / 2f
            val spring = Spring.of(0.3f, 1f)
            v.springTo(ViewProperty.ALPHA, 0f, spring) { end(holder) }
            v.springTo(ViewProperty.SCALE, 0.8f, spring) { end(holder) }
        }
        for (move in pendingMoves) {
            val v = move.holder.itemView
            dispatchMoveStarting(move.holder)
            start(move.holder, Kind.MOVE, 2)
            v.springTo(ViewProperty.TRANSLATION_X, 0f, moveSpring) { end(move.holder) }
            v.springTo(ViewProperty.TRANSLATION_Y, 0f, moveSpring) { end(move.holder) }
        }
        for (holder in pendingAdds) {
            val v = holder.itemView
            dispatchAddStarting(holder)
            // Three springs below (alpha, scale, translationY) each call end once.
            start(holder, Kind.ADD, 3)
            // 进入：scale 0.7→1、位移 (0.6×高度+12dp)→0、alpha 0→1，pivot 在底边对应一侧
            v.pivotX = if (pivotRight(holder)) v.width.toFloat() else 0f
            v.pivotY = v.height.toFloat()
            v.springSnap(ViewProperty.SCALE, 0.7f)
            // Example: height 100px at density 2 gives 60 + 24 = 84px below its slot.
            v.springSnap(ViewProperty.TRANSLATION_Y, v.height * 0.6f + v.resources.displayMetrics.density * 12f)
            v.springTo(ViewProperty.ALPHA, 1f, Spring.of(0.25f, 1f)) { end(holder) }
            v.springTo(ViewProperty.SCALE, 1f, addSpring) { end(holder) }
            v.springTo(ViewProperty.TRANSLATION_Y, 0f, addSpring) { end(holder) }
        }
        // Cleared only after all loops, so isRunning stays true while springs are being started.
        pendingRemoves.clear(); pendingMoves.clear(); pendingAdds.clear()
    }

    private fun start(holder: RecyclerView.ViewHolder, kind: Kind, springs: Int) {
        running[holder] = springs
        runningKind[holder] = kind
    }

    private fun end(holder: RecyclerView.ViewHolder) {
        // A holder with no count was already finished or cleared, so late callbacks are ignored.
        val left = running[holder] ?: return
        if (left - 1 > 0) {
            running[holder] = left - 1
            return
        }
        running.remove(holder)
        val kind = runningKind.remove(holder)
        val v = holder.itemView
        // Restores every animated property so a recycled view is not left faded, scaled or offset.
        reset(v)
        when (kind) {
            Kind.ADD -> dispatchAddFinished(holder)
            Kind.REMOVE -> dispatchRemoveFinished(holder)
            Kind.MOVE -> dispatchMoveFinished(holder)
            Kind.CHANGE_NEW -> dispatchChangeFinished(holder, false)
            null -> Unit
        }
        // Reports the whole batch done after the last holder finishes.
        if (!isRunning) dispatchAnimationsFinished()
    }

    private fun reset(v: android.view.View) {
        v.alpha = 1f; v.scaleX = 1f; v.scaleY = 1f; v.translationX = 0f; v.translationY = 0f
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        val v = item.itemView
        // Queued work never started, so it is reset and reported finished directly.
        if (pendingAdds.remove(item)) { reset(v); dispatchAddFinished(item) }
        if (pendingRemoves.remove(item)) { reset(v); dispatchRemoveFinished(item) }
        val pm = pendingMoves.firstOrNull { it.holder === item }
        if (pm != null) { pendingMoves.remove(pm); reset(v); dispatchMoveFinished(item) }
        // In-flight holders are not dispatched here; their end callbacks do that.
        if (running.containsKey(item)) v.finishSprings()
        if (!isRunning) dispatchAnimationsFinished()
    }

    override fun endAnimations() {
        pendingAdds.toList().forEach(::endAnimation)
        pendingRemoves.toList().forEach(::endAnimation)
        pendingMoves.toList().forEach { endAnimation(it.holder) }
        // Iterates over a copy, so changes to running during the loop do not disturb it.
        running.keys.toList().forEach { holder ->
            val v = holder.itemView
            v.finishSprings()
        }
        // Bookkeeping is cleared regardless of pending callbacks, so later end calls return early.
        running.clear(); runningKind.clear()
        dispatchAnimationsFinished()
    }

    // Counts both queued holders and those with springs in flight.
    override fun isRunning(): Boolean =
        pendingAdds.isNotEmpty() || pendingRemoves.isNotEmpty() ||
            pendingMoves.isNotEmpty() || running.isNotEmpty()
}
