package org.dalratra.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.animation.PathInterpolator

import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SimpleItemAnimator

import kotlin.math.abs
import kotlin.math.max

import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.spring
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.ChatMotion

/**
 * The chat list's item animator.
 *
 * - **Add** — the new row fades in, scales up and rises into place.
 * - **Remove** — the row fades out, shrinking slightly.
 * - **Move** — rows spring to their new positions; during a Thanos pass they move along a timed
 *   curve instead, and removed rows marked by [prepareThanos] are held until [finishThanos].
 *
 * Each effect is a [Motion] in [motions]. [endAnimation] and [endAnimations] finish motions, so they
 * always land on the final state. Only [interrupt] — when a new animation on the same view retires
 * the running one — restores the view's resting alpha, scale and pivot instead.
 */
class ChatListItemAnimator : SimpleItemAnimator() {
  /** The running effects, keyed by the holder each one animates. */
  private val motions = LinkedHashMap<ViewHolder, Motion>()

  // Holders whose removal runs as a Thanos snap rather than the normal remove animation.
  //
  // toBeSnapped, seeded by prepareThanos: the holder's removal is held as a ThanosHold until finishThanos.
  // thanosFinished, seeded by finishThanos when no hold exists yet: the holder's later removal is not animated.
  private val toBeSnapped = HashSet<ViewHolder>()
  private val thanosFinished = HashSet<ViewHolder>()
  private var thanosPass = false

  init {
    // Changes on the same holder are animated as moves or bounds changes of one item view.
    supportsChangeAnimations = false
  }

  /** Marks [holder] so its next removal is held for a Thanos snap. */
  fun prepareThanos(holder: ViewHolder) {
    // Re-preparing undoes an earlier finishThanos, so the next removal is held instead of skipped.
    thanosFinished.remove(holder)
    toBeSnapped += holder
  }

  /**
   * Ends a Thanos snap for [holder]. A held row is finished at once; otherwise the holder is marked
   * so that its later removal is not animated.
   */
  fun finishThanos(holder: ViewHolder) {
    val motion = motions[holder]
    // Finishing a hold leaves the row at alpha 0 and dispatches its remove as finished.
    if (motion is ThanosHold) finish(motion)
    else {
      toBeSnapped -= holder
      thanosFinished += holder
    }
  }

  /** Whether any item is held for an exiting Thanos snap. */
  fun hasThanosHold(): Boolean = motions.values.any { it is ThanosHold }

  // Callbacks waiting for the timed moves of the next pass to settle.
  private val glideWaits = ArrayList<() -> Unit>()
  private var glideWatchers = 0
  // Settle callbacks deferred until the running animations have finished.
  private val pendingSettles = ArrayList<() -> Unit>()

  /**
   * Queues [callback] to run once the timed moves started by the next [runPendingAnimations] have
   * settled, or once the running animations finish if there are none.
   */
  fun notifyWhenGlideSettles(callback: () -> Unit) {
    glideWaits += callback
    glideWatchers++
  }

  /** Whether any settle callback is still waiting. */
  fun isSettlingGlide(): Boolean = glideWatchers > 0

  override fun animatePersistence(
    viewHolder: ViewHolder,
    preInfo: ItemHolderInfo,
    postInfo: ItemHolderInfo,
  ): Boolean {
    val cell = viewHolder.cell()
    val videoNote = cell?.hasPendingVideoNoteTransition() == true
    // A height change takes precedence over a video-note-only move.
    if (heightChanged(preInfo, postInfo)) return animateBounds(viewHolder, preInfo, postInfo, videoNote)
    if (videoNote) return animateMove(viewHolder, preInfo.left, preInfo.top, postInfo.left, postInfo.top)
    return super.animatePersistence(viewHolder, preInfo, postInfo)
  }

  override fun animateChange(
    oldHolder: ViewHolder,
    newHolder: ViewHolder,
    preInfo: ItemHolderInfo,
    postInfo: ItemHolderInfo,
  ): Boolean {
    if (oldHolder === newHolder) {
      val cell = oldHolder.cell()
      val videoNote = cell?.hasPendingVideoNoteTransition() == true
      if (heightChanged(preInfo, postInfo)) return animateBounds(oldHolder, preInfo, postInfo, videoNote)
      if (videoNote) return animateMove(oldHolder, preInfo.left, preInfo.top, postInfo.left, postInfo.top)
    }
    return super.animateChange(oldHolder, newHolder, preInfo, postInfo)
  }

  override fun animateChange(
    oldHolder: ViewHolder,
    newHolder: ViewHolder?,
    fromLeft: Int,
    fromTop: Int,
    toLeft: Int,
    toTop: Int,
  ): Boolean {
    // A change on the same holder is animated as a move of one view.
    if (oldHolder === newHolder) return animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop)
    endAnimation(oldHolder)
    dispatchChangeFinished(oldHolder, true)
    newHolder?.let {
      endAnimation(it)
      dispatchChangeFinished(it, false)
    }
    // Cross-holder changes are not animated: dispatch finished events without claiming an animation.
    return false
  }

  override fun animateMove(holder: ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
    val view = holder.itemView
    // dx and dy include the current translation, so a row caught mid-move starts from where it is
    // drawn. For example, fromY 100 with translationY 20 and toY 60 gives dy 60. Both are read
    // before interrupt retires the old motion.
    val dx = fromX + view.translationX - toX
    val dy = fromY + view.translationY - toY
    interrupt(holder)
    view.clipBounds = null
    useLayer(view)

    val cell = holder.cell()
    // A pending video-note transition is animated even without a position change.
    val videoNote = cell?.hasPendingVideoNoteTransition() == true
    // Offsets under one pixel count as no move.
    if (abs(dx) < 1f && abs(dy) < 1f && !videoNote) {
      // Nothing to animate; report the move as finished right away.
      view.translationX = 0f
      view.translationY = 0f
      clearLayer(view)
      dispatchMoveFinished(holder)
      return false
    }
    // One prepared snap turns every move in this pass into a timed move. runPendingAnimations
    // clears the flag.
    if (toBeSnapped.isNotEmpty()) thanosPass = true
    if (thanosPass) {
      scheduleTimed(holder, dx, dy, videoNote)
    }
    else schedule(holder, apply = { t ->
      view.translationX = dx * (1f - t)
      view.translationY = dy * (1f - t)
      if (videoNote) cell?.setVideoNoteTransitionProgress(t)
    }) {
      if (videoNote) cell?.finishVideoNoteTransition()
    }
    return true
  }

  private fun heightChanged(preInfo: ItemHolderInfo, postInfo: ItemHolderInfo): Boolean =
    abs((postInfo.bottom - postInfo.top) - (preInfo.bottom - preInfo.top)) > 1

  /** Morphs the row height by clipping while compensating top-edge movement. */
  private fun animateBounds(
    holder: ViewHolder,
    preInfo: ItemHolderInfo,
    postInfo: ItemHolderInfo,
    videoNote: Boolean,
  ): Boolean {
    val view = holder.itemView
    val cell = holder.cell()
    val clip = view.clipBounds
    // An interrupted morph continues from its current clip height. Heights are floored at 1 so the
    // clip never collapses to zero.
    val fromHeight = (clip?.height() ?: (preInfo.bottom - preInfo.top)).coerceAtLeast(1).toFloat()
    val toHeight = (postInfo.bottom - postInfo.top).coerceAtLeast(1)
    val toWidth = (postInfo.right - postInfo.left).coerceAtLeast(1)
    val dx = preInfo.left + view.translationX - postInfo.left
    val dy = preInfo.top + view.translationY - postInfo.top
    interrupt(holder)
    val rect = Rect()
    if (videoNote) {
      // The clip is anchored to the bottom edge while the video-note transition runs.
      view.translationX = 0f
      view.translationY = 0f
      schedule(holder, apply = { progress ->
        val height = view.height.takeIf { it > 0 } ?: toHeight
        val visibleHeight = AndroidUtilities.lerp(fromHeight, height.toFloat(), progress).toInt().coerceAtLeast(1)
        rect.set(0, height - visibleHeight, max(view.width, toWidth), height)
        view.clipBounds = rect
        cell?.setVideoNoteTransitionProgress(progress)
        (view.parent as? View)?.invalidate()
      }) {
        cell?.finishVideoNoteTransition()
      }
    } else {
      schedule(holder, apply = { progress ->
        view.translationX = dx * (1f - progress)
        view.translationY = dy * (1f - progress)
        val visibleHeight = AndroidUtilities.lerp(fromHeight, toHeight.toFloat(), progress).toInt().coerceAtLeast(1)
        rect.set(0, 0, max(view.width, toWidth), visibleHeight)
        view.clipBounds = rect
      }) {
        // Nothing to end here; [finish] clears the clip.
      }
    }
    return true
  }

  override fun animateAdd(holder: ViewHolder): Boolean {
    interrupt(holder)
    val view = holder.itemView
    // Drop any clip left by a bounds animation.
    view.clipBounds = null
    view.translationX = 0f
    view.springSnap(ViewProperty.ALPHA, 0f)
    // Start scaled down
    view.springSnap(ViewProperty.SCALE, ADD_SCALE)
    // Start 60% of the row height plus 12dp below the resting point.
    val rowHeight = view.height.takeIf { it > 0 } ?: AndroidUtilities.dp(80f)
    // For example, a 100px row starts 60px plus 12dp below its rest. 80dp is used when the view
    // has no height yet.
    view.springSnap(ViewProperty.TRANSLATION_Y, rowHeight * 0.6f + AndroidUtilities.dpf(12f))

    motions[holder] = Appearance(holder, Kind.ADD)
    dispatchAddStarting(holder)
    return true
  }

  override fun animateRemove(holder: ViewHolder): Boolean {
    val wasCommittedExit = holder in thanosFinished
    // This also clears the mark, so only this one removal is held.
    val wasPreparedExit = toBeSnapped.remove(holder)
    thanosFinished -= holder
    interrupt(holder)
    // A committed exit is not animated. No remove start is dispatched, and interrupt has already
    // retired any running motion.
    if (wasCommittedExit) {
      dispatchRemoveFinished(holder)
      return false
    }
    if (wasPreparedExit) {
      // Hold the row until finishThanos releases it.
      thanosPass = true
      motions[holder] = ThanosHold(holder)
      dispatchRemoveStarting(holder)
      return true
    }

    motions[holder] = Appearance(holder, Kind.REMOVE)
    dispatchRemoveStarting(holder)
    return true
  }

  override fun runPendingAnimations() {
    val glidesHeld = if (glideWaits.isEmpty()) emptyList() else ArrayList(glideWaits)
    glideWaits.clear()
    // Settle callbacks wait on the timed moves starting in this pass.
    val movers = motions.values.filterIsInstance<TimedMove>().filter { !it.started && it.isCurrent }
    // A group is made only when there are both waiters and timed moves; otherwise the waiters are
    // handled below.
    val group = if (glidesHeld.isNotEmpty() && movers.isNotEmpty()) GlideGroup(glidesHeld, ::fireSettles) else null
    // Each mover is counted before it holds the group, so the group fires only after the last of
    // them completes or is halted.
    if (group != null) movers.forEach { group.track(); it.assign(group) }
    // Iterate over a copy, because a motion that finishes while others are starting removes itself
    // from motions.
    motions.values.toList().forEach { if (!it.started && it.isCurrent) { it.started = true; it.start() } }

    // The flag is cleared only after all starts, so the next pass uses springs unless another snap
    // is prepared.
    thanosPass = false
    if (glidesHeld.isNotEmpty() && group == null) {
      // No timed move to wait for: fire once the running animations finish, or right away.
      if (isRunning) pendingSettles += glidesHeld else fireSettles(glidesHeld)
    }
  }

  override fun endAnimation(item: ViewHolder) {
    toBeSnapped -= item
    thanosFinished -= item
    // Marks are cleared even when no motion exists. A running motion is halted and then finished
    // on its final state.
    val motion = motions.remove(item) ?: return
    motion.halt()
    finish(motion)
  }

  override fun endAnimations() {
    toBeSnapped.clear()
    thanosFinished.clear()
    thanosPass = false
    // Waiting settle callbacks still fire when everything is ended.
    val unarmed = if (glideWaits.isEmpty()) emptyList() else ArrayList(glideWaits)
    glideWaits.clear()
    val settled = if (pendingSettles.isEmpty()) emptyList() else ArrayList(pendingSettles)
    pendingSettles.clear()
    motions.keys.toList().forEach(::endAnimation)
    if (unarmed.isNotEmpty() || settled.isNotEmpty()) fireSettles(unarmed + settled)
  }

  override fun isRunning(): Boolean = motions.isNotEmpty()

  /** Registers a spring-driven [Transition] for [holder], applying its starting frame at once. */
  private fun schedule(holder: ViewHolder, apply: (Float) -> Unit, onDone: () -> Unit) {
    // The first frame is applied at once, so the row is drawn at its old offset before
    // runPendingAnimations starts the spring.
    apply(0f)
    motions[holder] = Transition(holder, apply, onDone)
    dispatchMoveStarting(holder)
  }

  /** Registers a [TimedMove] for [holder], placing it at its starting offset. */
  private fun scheduleTimed(holder: ViewHolder, fromTx: Float, fromTy: Float, videoNote: Boolean) {
    val view = holder.itemView
    view.translationX = fromTx
    view.translationY = fromTy
    if (videoNote) {
      holder.cell()?.setVideoNoteTransitionProgress(0f)
    }
    motions[holder] = TimedMove(holder, fromTx, fromTy, videoNote) {}
    dispatchMoveStarting(holder)
  }

  /** Retires the running motion of [holder] without finishing it. */
  private fun interrupt(holder: ViewHolder) {
    val motion = motions.remove(holder) ?: return
    motion.halt()
    val view = holder.itemView
    // Move motions never change alpha, scale or pivot. Translation is kept in every case, so a
    // following move measures its offset from it.
    if (motion.kind != Kind.MOVE) {
      view.alpha = 1f
      view.scaleX = 1f
      view.scaleY = 1f
      resetPivot(view)
    }
    holder.cell()?.rebaseVideoNoteTransition()
    clearLayer(view)
    // The retired motion still reports finished, so each dispatched start gets a matching finish.
    dispatchFinished(motion)
  }

  /** Ends [motion] on its final state; a held Thanos row stays invisible. */
  private fun finish(motion: Motion) {
    val holder = motion.holder
    // Remove the entry only if it is still this motion, since endAnimation removes it before
    // calling finish.
    if (motions[holder] === motion) motions.remove(holder)
    val view = holder.itemView
    // A held Thanos row stays invisible after finishing.
    view.alpha = if (motion is ThanosHold) 0f else 1f
    view.scaleX = 1f
    view.scaleY = 1f
    view.translationX = 0f
    view.translationY = 0f
    view.clipBounds = null
    clearLayer(view)
    resetPivot(view)
    motion.cleanup()
    dispatchFinished(motion)
    // The last motion to end reports all animations finished, then fires settle callbacks deferred
    // until now.
    if (!isRunning) {
      dispatchAnimationsFinished()
      if (pendingSettles.isNotEmpty()) {
        val settles = ArrayList(pendingSettles)
        pendingSettles.clear()
        fireSettles(settles)
      }
    }
  }

  private fun fireSettles(callbacks: List<() -> Unit>) {
    for (callback in callbacks) {
      // The count drops before each callback runs, so isSettlingGlide already reflects it inside
      // the callback. It never goes below zero.
      glideWatchers = (glideWatchers - 1).coerceAtLeast(0)
      callback()
    }
  }

  private fun dispatchFinished(motion: Motion) {
    when (motion.kind) {
      Kind.ADD -> dispatchAddFinished(motion.holder)
      Kind.REMOVE -> dispatchRemoveFinished(motion.holder)
      Kind.MOVE -> dispatchMoveFinished(motion.holder)
    }
  }

  private fun resetPivot(view: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      view.resetPivot()
      return
    }
    view.pivotX = view.width / 2f
    view.pivotY = view.height / 2f
  }

  private fun isOutgoing(holder: ViewHolder): Boolean = holder.cell()?.seed?.outgoing == true

  private fun useLayer(view: View) {
    // The layer type is set only when it differs.
    if (view.layerType != View.LAYER_TYPE_HARDWARE) view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
  }

  private fun clearLayer(view: View) {
    if (view.layerType != View.LAYER_TYPE_NONE) view.setLayerType(View.LAYER_TYPE_NONE, null)
  }

  private fun ViewHolder.cell(): ChatMessageCell? = itemView as? ChatMessageCell

  private abstract inner class Motion(val holder: ViewHolder, val kind: Kind) {
    var started = false

    val isCurrent: Boolean
      get() = motions[holder] === this

    /** Begins the animation. */
    abstract fun start()

    /** Stops in-flight work without restoring the view (see [interrupt]). */
    abstract fun halt()

    /** Runs when the motion is finished (see [finish]). */
    open fun cleanup() {}
  }

  /** Fade-and-scale effect for added and removed rows; finishes once all of its springs end. */
  private inner class Appearance(holder: ViewHolder, kind: Kind) : Motion(holder, kind) {
    private var springsLeft = 0

    override fun start() {
      val view = holder.itemView
      useLayer(view)
      val outgoing = isOutgoing(holder)
      // Scale from the bubble's own side.
      view.pivotX = if (outgoing) view.width.toFloat() else 0f
      when (kind) {
        Kind.ADD -> {
          view.pivotY = view.height.toFloat()
          // springsLeft equals the number of springs started below. The motion finishes only when
          // all of them have ended.
          springsLeft = 3
          view.springTo(ViewProperty.ALPHA, 1f, ADD_FADE) { onSpringEnd() }
          view.springTo(
            ViewProperty.SCALE,
            1f,
            ChatMotion.list,
          ) { onSpringEnd() }
          view.springTo(
            ViewProperty.TRANSLATION_Y,
            0f,
            ChatMotion.list,
          ) { onSpringEnd() }
        }
        else -> {
          view.pivotY = view.height / 2f
          springsLeft = 2
          view.springTo(ViewProperty.ALPHA, 0f, REMOVE_FADE) { onSpringEnd() }
          view.springTo(ViewProperty.SCALE, 0.8f, REMOVE_FADE) { onSpringEnd() }
        }
      }
    }

    /** Finishes the motion when its last spring ends. */
    private fun onSpringEnd() {
      // Ignores spring ends that arrive after this motion was retired or replaced.
      if (!isCurrent) return
      if (--springsLeft <= 0) finish(this)
    }

    override fun halt() {
      val view = holder.itemView
      view.spring(ViewProperty.ALPHA).stop()
      view.spring(ViewProperty.SCALE).stop()
      // Only an add animates translationY, so only an add stops it.
      if (kind == Kind.ADD) view.spring(ViewProperty.TRANSLATION_Y).stop()
      clearLayer(view)
    }
  }

  /** Fires its callbacks once every tracked [TimedMove] has completed. */
  private class GlideGroup(private val callbacks: List<() -> Unit>, private val onFire: (List<() -> Unit>) -> Unit) {
    private var left = 0
    private var fired = false

    fun track() { left++ }

    fun complete() {
      // Fires only once, even if complete is called more times than track.
      if (--left <= 0 && !fired) {
        fired = true
        onFire(callbacks)
      }
    }
  }

  /** Keeps a removed row in place until [finishThanos] releases it. */
  private inner class ThanosHold(holder: ViewHolder) : Motion(holder, Kind.REMOVE) {
    /**
     * Nothing runs during a hold, so it ends only through finishThanos or endAnimation.
     */
    override fun halt() {}

    override fun start() {}
  }

  /**
   * The timed path used during a Thanos pass — one animator drives translation and the video-note
   * transition together. A run may hold a [GlideGroup] open until it ends or is halted.
   */
  private inner class TimedMove(
    holder: ViewHolder,
    private val fromTx: Float,
    private val fromTy: Float,
    private val videoNote: Boolean,
    private val onDone: () -> Unit,
  ) : Motion(holder, Kind.MOVE) {
    val animator = ValueAnimator.ofFloat(0f, 1f).apply { duration = THANOS_MOVE_MS; interpolator = THANOS_INTERPOLATOR }
    /** The glide group this run holds open, if any. */
    private var group: GlideGroup? = null
    private var released = false

    init {
      animator.addUpdateListener { apply(it.animatedFraction) }
    }

    fun assign(group: GlideGroup) {
      this.group = group
    }

    private fun apply(progress: Float) {
      holder.itemView.translationX = fromTx * (1f - progress)
      holder.itemView.translationY = fromTy * (1f - progress)
      if (videoNote) holder.cell()?.setVideoNoteTransitionProgress(progress)
    }

    override fun start() {
      animator.addListener(
        object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            animator.removeListener(this)
            // A run that was replaced does not finish the newer motion.
            if (isCurrent) finish(this@TimedMove)
          }
        },
      )
      animator.start()
    }

    override fun halt() {
      // Listeners are dropped before cancel, because cancel also reports onAnimationEnd, which
      // would otherwise finish the motion.
      animator.removeAllListeners()
      animator.cancel()
      // A halted run still releases its group, so settle callbacks are never left waiting on it.
      releaseGroup()
    }

    override fun cleanup() {
      if (videoNote) holder.cell()?.finishVideoNoteTransition()
      onDone()
      releaseGroup()
    }

    /** Completes the group at most once. */
    private fun releaseGroup() {
      if (released) return
      released = true
      val held = group
      group = null
      held?.complete()
    }
  }

  /** A spring-driven move or bounds change outside a Thanos pass. */
  private inner class Transition(
    holder: ViewHolder,
    private val apply: (Float) -> Unit,
    private val onDone: () -> Unit,
  ) : Motion(holder, Kind.MOVE) {
    private val progress =
      SpringAnimator(
        0f,
        ChatMotion.list,
        0.001f,
        apply,
      )

    override fun start() {
      // A stopped spring reports finished as false and does not finish the motion.
      progress.animateTo(1f) { finished -> if (finished && isCurrent) finish(this) }
    }

    override fun halt() {
      progress.stop()
    }

    override fun cleanup() = onDone()
  }

  private enum class Kind { ADD, REMOVE, MOVE }

  private companion object {
    const val ADD_SCALE = 0.7f
    const val REMOVE_SCALE = 0.8f

    /** Duration of a timed move during a Thanos pass. */
    const val THANOS_MOVE_MS = 475L

    val ADD_FADE = Spring.of(0.25f, 1f)

    val REMOVE_FADE =
      Spring.of(0.3f, 1f)

    /** Ease-out curve of the timed moves. */
    val THANOS_INTERPOLATOR: PathInterpolator = PathInterpolator(0f, 0f, 0.58f, 1f)
  }
}
