/*
 * A RecyclerView layout manager that shows vertical pages, with at most three attached at once: an
 * anchor page, the page above it as a backing view, and the page below it as a footer that peeks
 * up from the bottom. The anchor is tracked as a position, a top and a peek height.
 * onLayoutChildren rebuilds these views from the saved anchor. scrollVerticallyBy calls
 * offsetAnchorDown or offsetAnchorUp, which move the anchor view, hand the anchor role to a
 * neighbour once a limit is reached, and reposition or recycle the other two views. After each
 * layout or scroll, publishAnchorState derives activePosition and the scrim. When scrolling stops
 * with the anchor top inside its transition range, settleScroll starts a SmoothScroller to finish
 * on one page or the other.
 */
package com.obdaro.android.ui.components.views

import android.content.Context
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import androidx.recyclerview.widget.RecyclerView.LayoutManager.LayoutPrefetchRegistry
import androidx.recyclerview.widget.RecyclerView.Recycler
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.logBounds
import com.ixrotor.android.mln.kotlin.extensions.resName
import com.ixrotor.android.mln.kotlin.extensions.valueAt
import com.newssynergy.farm.R
import kotlin.properties.Delegates.observable
import timber.log.Timber

/**
 * defaultPeekHeight is used for any page whose controller returns a null peek height. isDebugMode
 * only turns on the Timber logging and the extra state dumps.
 */
class PagingLayoutManager(
  defaultPeekHeight: Int,
  private val isDebugMode: Boolean = false
) : LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

  /**
   * Called by the activePosition observer, and only when the new value differs from the old one.
   */
  fun interface OnActivePositionChangeListener {
    fun onActivePositionChanged(position: Int)
  }

  /**
   * A PageController is the interface for managing the state and configurations of a specific page.
   * This manager can be used by attaching it as a tag to the view using [setPageController].
   */
  interface PageController {
    /**
     * Triggered on the anchor, backing and footer views as they are laid out and scrolled.
     */
    fun onPageState(state: PageState, animate: Boolean)

    /**
     * peekHeight used for the page represented by this View.  Return null to use [defaultPeekHeight]
     *
     * NOTE: these values can be changed on the fly, but a new layout must be requested in order for
     * them to take affect.
     */
    val peekHeight: Int?

    /**
     * When true, scrolling up stops once the bottom of this page reaches the bottom of the layout
     * instead of continuing on to the next page.
     *
     * NOTE: these values can be changed on the fly, but a new layout must be requested in order for
     * them to take affect.
     */
    val shouldPreventScrollingDown: Boolean

    class Default: PageController {
      // When a Default controller is attached, the pageState is ignored, and the manager falls back to
      // using the defaultPeekHeight.
      override val peekHeight: Int? = null
      override val shouldPreventScrollingDown: Boolean = false
      override fun onPageState(state: PageState, animate: Boolean) {}
    }
  }

  sealed class PageState {
    /**
     * Currently the main view on the screen.
     */
    object Active : PageState()

    /**
     * A view above the current active page.
     */
    object Backing : PageState()

    /**
     * A view below the current active page.
     */
    object Footer : PageState()

    /**
     * A transition between [Backing] and [Footer] as you scroll.
     */
    data class Transitioning(val current: Int, val total: Int, val toFooter: Boolean): PageState()

    /**
     * Each object state prints only its simple class name, which keeps the debug logs short.
     */
    override fun toString(): String = when (this) {
      is Transitioning -> super.toString()
      else -> this::class.java.simpleName
    }
  }

  /**
   * Starts at NO_POSITION and is written only by publishAnchorState. Assigning the same value
   * again does not notify the listener.
   */
  var activePosition: Int by observable(RecyclerView.NO_POSITION) { _, oldValue, newValue ->
    if (oldValue != newValue) {
      onActiveChangeListener?.onActivePositionChanged(newValue)
    }
  }
    private set

  /**
   * Peek heights are read during layout, so a changed value relays out the pages. Setting the same
   * value does nothing.
   */
  var defaultPeekHeight by observable(defaultPeekHeight) { _, oldValue, newValue ->
    if (oldValue != newValue) requestLayout()
  }

  /**
   * Holds the anchor page's adapter position, its decorated top and the peek height it was entered
   * with. It is rewritten after every layout and scroll pass, and it is the object saved as
   * instance state.
   */
  private var anchor = State.DEFAULT
  /**
   * While true, each offsetAnchorDown or offsetAnchorUp call runs its loop only once, so a single
   * scroll call cannot carry past one limit. startSmoothScroll clears it, and any non-settling
   * scroll state sets it again.
   */
  private var shouldLockFling = true
  /**
   * The part of the last dy that was not consumed, with its sign. While set, scrolls in the same
   * direction are refused until the scroll state resets it.
   */
  private var overscrollDirection: Int? = null
  /**
   * Set by settleScroll and cleared on any non-settling scroll state. While true, anchorPageState
   * reports the transition as heading to the footer.
   */
  private var isSettlingToFooter: Boolean? = null
  /**
   * A smoothed, sign-flipped scroll speed that settleScroll uses to project where the anchor would
   * come to rest.
   */
  private var velocity = 0f
  /**
   * Kept only so that scrollVerticallyBy can call stopScroll. It is set on attach and cleared on
   * detach.
   */
  private var recyclerView: RecyclerView? by WeakRef()
  var onActiveChangeListener: OnActivePositionChangeListener? by WeakRef(null)

  companion object {
    // The weight given to the previous velocity in the running average. For example, with velocity
    // 0 and dy = 32, the current force is -2 and the new velocity is (-2 + 0 * 3) / 4 = -0.5.
    private const val VELOCITY_WEIGHT = 3
    // calculateSpeedPerPixel returns milliseconds per pixel, so multiplying by this value makes
    // settle scrolls five times slower than the LinearSmoothScroller default.
    private const val SETTLE_SPEED = 5f

    /**
     * [PageController] controls the lifecycle for the various sections of the page in the context
     * of this layout manager.
     */
    @JvmStatic
    fun setPageController(view: View, control: PageController) {
      // The pageController getter first checks whether the view itself implements PageController
      // and only then reads this tag.
      view.setTag(R.id.paging_layout_header, control)
    }
  }

  /**
   * The snapshot used both as live anchor state and as the saved instance state.
   */
  private data class State(
    val position: Int,
    val top: Int,
    val peekHeight: Int?
  ) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(position)
      dest.writeInt(top)
      // A missing peek height is stored as -1
      dest.writeInt(peekHeight ?: -1)
    }

    override fun describeContents(): Int = 0

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<State> = object : Parcelable.Creator<State> {
        override fun createFromParcel(source: Parcel?): State {
          checkNotNull(source) { "Unable to restore object from null parcel" }
          val position = source.readInt()
          val top = source.readInt()
          // Any negative value read back is turned into null, which reverses the -1 written above.
          val peekHeight = source.readInt().takeIf { it >= 0 }
          return State(position, top, peekHeight)
        }

        override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
      }

      /**
       * Position 0 at top 0 with no peek height. onRestoreInstanceState falls back to this for a
       * missing or foreign state.
       */
      @JvmField
      val DEFAULT = State(0, 0, null)
    }
  }

  /**
   * Scrolls until the view at position has its decorated top at targetTop. It slows by
   * SETTLE_SPEED, and its distance calculation accounts for paging.
   */
  class SmoothScroller(context: Context, position: Int, val targetTop: Int) : LinearSmoothScroller(context) {

    init { targetPosition = position }

    private val layout: PagingLayoutManager? inline get() = layoutManager as? PagingLayoutManager

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
      super.calculateSpeedPerPixel(displayMetrics) * SETTLE_SPEED

    /**
     * Returns 0 when it is not attached to a PagingLayoutManager or vertical scrolling is
     * disabled.
     */
    override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int = layout?.run {
      if (!canScrollVertically()) return 0

      val top = targetTop - getDecoratedTop(view)
      // A target above the anchor is only reached after the anchor leaves its transition range, so
      // that remaining travel is added. For example, with a range of 1..1499 and anchor.top 900,
      // another 1500 - 900 = 600 px is added.
      if (targetPosition < anchor.position) {
        top + (getTransitionRange(anchor.position, anchor.peekHeight).endInclusive + 1 - anchor.top)
      } else { top }
    } ?: 0

    override fun toString(): String {
      val hash = hashCode().toString(16)
      return "<SmoothScroller[$hash] target=$targetPosition@$targetTop>"
    }
  }

  /**
   * Only the anchor and the page right below it have a peek height. The anchor uses the stored
   * value and the footer uses its own, while every other position gets null.
   */
  fun calculatePeekHeight(view: View): Int? {
    val position = getPosition(view)
    return when (position) {
      anchor.position -> anchor.peekHeight
      anchor.position + 1 -> view.peekHeight
      else -> null
    }
  }

  // region: getters
  private inline val left get() = paddingLeft
  private inline val top get() = paddingTop
  private inline val bottom get() = height - paddingBottom
  private inline val View.decorTop get(): Int = getDecoratedTop(this)
  private inline val View.decorBottom get(): Int = getDecoratedBottom(this)
  private inline val View.decorHeight get(): Int = getDecoratedMeasuredHeight(this)
  /**
   * A view that implements PageController takes precedence over one attached through
   * setPageController.
   */
  private inline val View.pageController: PageController? get() =
    (this as? PageController) ?: (getTag(R.id.paging_layout_header) as? PageController)
  /**
   * Throws when the resolved value is zero or negative, and that includes a defaultPeekHeight of
   * 0.
   */
  private inline val View.peekHeight: Int get() {
    val peekHeight = pageController?.peekHeight ?: defaultPeekHeight
    check(peekHeight > 0) { "Peek height from ${logBounds()} is invalid ($peekHeight) - must be > 0 or null" }
    return peekHeight
  }
  private inline val allViews get() = 0.until(childCount).mapNotNull { getChildAt(it) }
  /**
   * The anchor is Transitioning while its top lies inside the transition range, and Active
   * otherwise. toFooter needs an anchor peek height, plus either a top below footerLimit or a
   * settle heading to the footer.
   */
  private inline val anchorPageState get() = run {
    val transition = getTransitionRange(anchor.position, anchor.peekHeight)
    val footerLimit = footerLimit
    val wantsFooters = (footerLimit != null) && (anchor.top > footerLimit || (isSettlingToFooter == true))
    if (anchor.top in transition) PageState.Transitioning(anchor.top, transition.endInclusive, wantsFooters)
    else PageState.Active
  }

  private inline val footerHeight get() = 0
  /**
   * footerHeight is 0, so this is bottom minus the anchor peek height, or null when the anchor has
   * no peek height.
   */
  private inline val footerLimit get() = anchor.peekHeight?.let { bottom - it - footerHeight }
  /**
   * The anchor tops for which the page is between states: from one pixel below the top padding up
   * to, but not including, maxTransitionHeight. For example, with top 0, bottom 2000 and peek 300,
   * the range is 1..1699, and an anchor at top 0 is Active.
   */
  private fun getTransitionRange(anchorPosition: Int, peekHeight: Int?) = run {
    val maxTransitionHeight = when {
      peekHeight != null -> bottom - peekHeight
      anchorPosition == 0 -> bottom
      else -> findViewByPosition(anchorPosition - 1)?.decorBottom?.coerceAtMost(bottom) ?: bottom
    }

    (top + 1) until maxTransitionHeight
  }

  private val View.logFormat: String get() = run {
    val typeStr = javaClass.simpleName
    val hashStr = "%08x".format(hashCode())
    val pos = getPosition(this)
    "<[$pos] $typeStr@$hashStr ${decorTop} - $decorBottom (${resName()})>"
  }

  internal fun getViewLogString(view: View?) = view?.logFormat ?: "[no view]"

  /**
   * Throws after logging every attached view. The scroll and state code assumes the anchor view is
   * always attached.
   */
  private fun findAnchor(anchorPosition: Int): View = findViewByPosition(anchorPosition)
        ?: run {
          Timber.w("Failed to find anchor for position $anchorPosition .. current state is $anchor")
          Timber.w("attached views are: \n- ${allViews.joinToString("\n- ", transform = this::getViewLogString)}")
          error("crashing because anchor position isn't tracking an attached view")
        }

  /**
   * The space left below a page once the next page's peek is shown, and never negative. For
   * example, with a height of 2000, a view of 1200 and a peek of 300, the result is 500, while a
   * 1900 px view gives 0.
   */
  private fun getPagedPadding(view: View, nextPeekHeight: Int): Int =
    (bottom - top - (view.decorHeight + nextPeekHeight)).coerceAtLeast(0)

  /**
   * Without an anchor peek height the backing page is pinned to the top. Otherwise it is placed so
   * that its bottom plus the paged padding ends at bottom - peek. For example, 2000 - 300 - 500 -
   * 1200 gives a top of 0.
   */
  private fun positionBackingView(backingView: View, anchorPeek: Int?) {
    val decorTop = when {
      anchorPeek == null -> top
      else -> bottom - anchorPeek - getPagedPadding(backingView, anchorPeek) - backingView.decorHeight
    }
    backingView.offsetTopAndBottom(decorTop - backingView.decorTop)
  }

  /**
   * The footer sits below the anchor's bottom, with the gap that leaves room for the footer's own
   * peek height.
   */
  private fun positionFooterView(footerView: View, anchorView: View) {
    val padding = getPagedPadding(anchorView, footerView.peekHeight)
    val decorTop = anchorView.decorBottom + padding
    footerView.offsetTopAndBottom(decorTop - footerView.decorTop)
  }

  /**
   * The page controller gets its state before the view is added. Index 0 places the view first
   * among the children, while childCount appends it. The view is laid out from top when given,
   * otherwise upward from bottom.
   */
  private fun addRecycledView(
    recycler: Recycler,
    pageState: PageState,
    position: Int,
    index: Int,
    left: Int,
    top: Int? = null,
    bottom: Int? = null
  ): View = recycler.getViewForPosition(position).also { view ->
    view.pageController?.onPageState(pageState, animate = false)

    addView(view, index)
    measureChildWithMargins(view, 0,   0)

    val (childTop, childBottom) = when {
      top != null -> top to top + view.decorHeight
      bottom != null -> bottom - view.decorHeight to bottom
      else -> error("addRecycledView requires either a top or bottom to layout view")
    }

    layoutDecoratedWithMargins(view, left, childTop, left + getDecoratedMeasuredWidth(view), childBottom)
  }

  /**
   * Runs after every layout and scroll pass. During a transition activePosition keeps its previous
   * value, so it only changes once a page settles as the anchor. An empty adapter gives
   * NO_POSITION.
   */
  private fun publishAnchorState(state: RecyclerView.State) {
    val inTransition = anchor.isInTransition
    val active = when {
      state.itemCount == 0 -> RecyclerView.NO_POSITION
      !inTransition -> anchor.position
      else -> activePosition
    }
    val activeChanged = active != activePosition
    activePosition = active

    // While in transition, the backing position (anchor - 1) is marked on the RecyclerView.State
    // through ScrimItemDecoration. Otherwise the mark is cleared.
    if (inTransition) with(ScrimItemDecoration) { state.setScrim(anchor.position - 1, anchor.peekHeight != null) }
    else with(ScrimItemDecoration) { state.clearScrim() }

    if (isDebugMode) {
      if (activeChanged) Timber.i("Updating active position to $active")
      val debugView = findViewByPosition(anchor.position + 1)
      Timber.v(
        """
      Publish: $anchor | velocity $velocity | layout $top - $bottom (height $height) | Views $childCount
      [active $activePosition | lock $shouldLockFling | over $overscrollDirection | state $anchorPageState]
      - backing: ${findViewByPosition(anchor.position - 1)?.logBounds()}
      - anchor : ${findAnchor(anchor.position).logBounds()}
      - footer : ${debugView?.logBounds()}${debugView?.let { " (peek = ${it.peekHeight})" } ?: " "}
      """.trimIndent()
      )
    }

    // Backing, anchor and footer are the only views allowed, so a fourth attached child throws.
    check(childCount <= 3) {
      """
        View leak... too many attached views ($childCount) attached views are:
        - ${allViews.joinToString("\n -", transform = this::getViewLogString)}
        """.trimIndent()
    }
  }
  //endregion

  /**
   * Anchor position is the position of the current view that is tracked by state.
   */
  override fun onLayoutChildren(recycler: Recycler, state: RecyclerView.State) {
    // With no items there is no anchor to track, so all views are recycled and the anchor is left
    // as it is.
    if (state.itemCount == 0) {
      removeAndRecycleAllViews(recycler)
      return
    }

    // Every pass rebuilds from the stored anchor, so all current views go to scrap first and are
    // taken back through getViewForPosition.
    detachAndScrapAttachedViews(recycler)

    // Keeps the anchor valid after the adapter shrinks, for example after scrollToPosition with an
    // out-of-range value.
    val anchorPosition = anchor.position.coerceIn(0 until state.itemCount)

    var anchorPeek: Int? = anchor.peekHeight
    // The first page has nothing behind it, so it drops its peek height and cannot sit below the
    // top padding.
    val anchorTop = if (anchorPosition == 0) {
      anchorPeek = null
      anchor.top.coerceAtMost(top)
    } else {
      anchor.top
    }
    anchor = State(anchorPosition, anchorTop, anchorPeek)

    // anchorPageState reads the anchor that was just updated above, so the view gets the state for
    // its new top.
    val anchorView = addRecycledView(recycler, anchorPageState, anchorPosition, 0, left, anchorTop)

    // A backing page is needed only when the anchor leaves a gap above it.
    if (anchorTop > top) {
      positionBackingView(
        addRecycledView(recycler, PageState.Backing, anchorPosition - 1, 0, left, top = top),
        anchorPeek)
    }

    // A footer is needed only if there is a next item and the anchor does not already reach the
    // bottom.
    if (anchorPosition < state.itemCount - 1) {
      if (anchorView.decorBottom < bottom) { // Screen not full
        val footerView = addRecycledView(recycler, PageState.Footer, anchorPosition + 1, childCount, left, top = anchorView.decorBottom)
        positionFooterView(footerView, anchorView)

        // See if the footer View is being cut off - if so we need to offset.
        val footerPeekHeight = footerView.peekHeight
        // The footer shows more than its peek height, so the anchor is pushed down until the
        // footer top lands one pixel below bottom - peek. For example, with bottom 2000, peek 300
        // and a footer top of 1500, the anchor moves by 201 and the footer top becomes 1701.
        if (footerView.decorTop < bottom - footerPeekHeight) {
          anchorView.offsetTopAndBottom(bottom - footerPeekHeight - footerView.decorTop + 1)
          positionFooterView(footerView, anchorView)
          anchor = State(anchorPosition, anchorView.decorTop, anchorPeek)
          anchorView.pageController?.onPageState(anchorPageState, animate = false)
          // Pushing the anchor down can open a gap above it, which the backing page then covers.
          if (anchorPosition > 0 && anchorView.decorTop > top) {
            positionBackingView(
              findViewByPosition(anchorPosition - 1)
                ?: addRecycledView(recycler, PageState.Backing, anchorPosition - 1, 0, left, top = top),
              anchorPeek)
          }
        }
      }
    }

    if (isDebugMode) Timber.d("layoutChildren anchorBottom is ${anchorView.decorBottom}")
    publishAnchorState(state)
  }

  /**
   * A positive dy moves the content up, so it is passed to offsetAnchorUp negated. The value
   * returned is the amount consumed in RecyclerView's sign.
   */
  override fun scrollVerticallyBy(dy: Int, recycler: Recycler, state: RecyclerView.State): Int {
    if (childCount == 0 || state.itemCount == 0 || dy == 0) return 0 // No work, escape early

    val wasLocked = shouldLockFling
    // Once a scroll hit a limit, further movement the same way is refused, and any running fling
    // is stopped, until the scroll state is reset.
    overscrollDirection?.let { prevOverscroll ->
      if (prevOverscroll * dy > 0) {
        // Disable animated scrolling until the touch event is raised if we are attempting to scroll in the
        // same direction as a previous overscroll requested a stop to.
        if (state.remainingScrollVertical != 0) recyclerView?.stopScroll()
        return 0
      }
    }

    var offset = 0
    if (dy < 0) offset = offsetAnchorDown(-dy, recycler, wasLocked)
    else if (dy > 0) offset = offsetAnchorUp(-dy, recycler, state.itemCount, wasLocked)

    // Every remaining page is told its role again with animation, because offsets may have crossed
    // a state boundary.
    findViewByPosition(anchor.position - 1)?.pageController?.onPageState(PageState.Backing, animate = true)
    findViewByPosition(anchor.position + 1)?.pageController?.onPageState(PageState.Footer, animate = true)
    findAnchor(anchor.position).pageController?.onPageState(anchorPageState, animate = true)

    // The unconsumed part of dy. For example, dy 50 with 30 applied gives offset -30 and an
    // overscroll of 20, which blocks further upward scrolls.
    overscrollDirection = (dy + offset).takeIf { it != 0 }
    val currentForce = -dy / 16f
    // For example, velocity 0 followed by dy = -64 gives force 4 and a new velocity of 1.
    velocity = (currentForce + (velocity * VELOCITY_WEIGHT)) / (VELOCITY_WEIGHT + 1)

    if (isDebugMode) {
      val velocityLog = overscrollDirection?.let { "(overscroll = $overscrollDirection)" }.orEmpty()
      Timber.d("Scrolled $dy ($velocity px/ms) $velocityLog")
    }

    publishAnchorState(state)
    return -offset
  }

  /**
   * Moves the content down by a positive offset and returns the pixels applied. Each loop pass
   * moves the anchor to the next limit, hands the anchor back to the previous page at the end of a
   * transition, and then realigns the footer and backing pages.
   */
  private fun offsetAnchorDown(offset: Int, recycler: Recycler, clampToAnchor: Boolean): Int {
    check(offset > 0) { "Unable to offset anchor down a negative amount, offset must be positive" }
    var anchorPosition = anchor.position
    var anchorPeek: Int? = anchor.peekHeight
    var remaining = offset
    var done = clampToAnchor

    do {
      var anchorView = findAnchor(anchorPosition)
      val transition = getTransitionRange(anchorPosition, anchorPeek)
      var applied = 0
      when {
        // The first page stops with its top at the top padding, and all further downward scrolling
        // ends there.
        anchorPosition == 0 -> {
          val limit = top
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtMost(limit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
          if (target == limit) done = true
        }
        // The anchor is scrolled above the top padding, so it first comes down until it is flush
        // with the top.
        anchorView.decorTop < transition.start - 1 -> {
          val limit = transition.start - 1
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtMost(limit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
        }
        else -> {
          val limit = transition.endInclusive + 1
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtMost(limit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
          // At the end of the transition the page above becomes the anchor, with no peek height,
          // and the old anchor becomes its footer.
          if (target == limit) {
            anchorPosition -= 1
            anchorPeek = null
            anchorView = findViewByPosition(anchorPosition) ?: addRecycledView(recycler, PageState.Active, anchorPosition, 0, left, top = top)
          }
        }
      }

      findViewByPosition(anchorPosition + 1)?.let { footerView ->
        positionFooterView(footerView, anchorView)
        // A footer pushed entirely below the viewport is recycled.
        if (footerView.decorTop > bottom) removeAndRecycleView(footerView, recycler)
      }
      if (anchorView.decorTop > top) {
        val backingView =
          findViewByPosition(anchorPosition - 1)
            ?: addRecycledView(recycler, PageState.Backing, anchorPosition - 1, 0, left, top = top)
        positionBackingView(backingView, anchorPeek)
      }
      remaining -= applied
    } while (remaining > 0 && !done)

    // The stored top is read back from the view rather than summed up, so it always matches the
    // laid-out position.
    anchor = State(anchorPosition, findAnchor(anchorPosition).decorTop, anchorPeek)
    return offset - remaining
  }

  private val State.isInTransition: Boolean get() {
    val transition = getTransitionRange(position, peekHeight)
    return top in transition
  }

  /**
   * Mirrors offsetAnchorDown for a negative offset. The anchor moves up through its transition,
   * then past any overflow, then until the next page peeks. Each pass stops at the first limit it
   * meets.
   */
  private fun offsetAnchorUp(offset: Int, recycler: Recycler, itemCount: Int, shouldLockFling: Boolean): Int {
    check(offset < 0) { "Unable to offset anchor up with a positive value" }
    var remaining = offset
    var anchorPosition = anchor.position
    var anchorPeek = anchor.peekHeight
    var done = shouldLockFling

    do {
      var anchorView = findAnchor(anchorPosition)
      var footerView = findViewByPosition(anchorPosition + 1)
      // Once the anchor rests on the footer's peek, the footer becomes the new anchor
      if (footerView != null && anchorView.decorBottom == bottom - footerView.peekHeight) {
        anchorPeek = footerView.peekHeight
        anchorView = footerView
        footerView = null
        anchorPosition += 1
      }
      val transition = getTransitionRange(anchorPosition, anchorPeek)
      // The last page, or a page whose controller prevents it, stops at the top. The value is then
      // lowered to bottom - height, so a page taller than the layout can scroll until its bottom
      // edge meets the bottom. For example, with bottom 2000 and height 3000, the page stops at a
      // top of -1000.
      val nextLimit = when {
        anchorPosition == itemCount - 1 -> top
        anchorView.pageController?.shouldPreventScrollingDown == true -> top
        else -> null
      }?.coerceAtMost(bottom - anchorView.decorHeight)

      var applied = 0
      when {
        // Inside the transition the anchor rises to the top padding. On reaching it the anchor is
        // fully Active and its peek height no longer applies.
        anchorView.decorTop in transition || anchorView.decorTop == transition.endInclusive + 1 -> {
          val limit = transition.start - 1
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtLeast(limit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
          if (target == limit) anchorPeek = null
        }
        nextLimit != null -> {
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtLeast(nextLimit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
          if (target == nextLimit) done = true
        }
        // The anchor still reaches past the bottom after the move, so the whole offset is applied
        // with no limit.
        anchorView.decorBottom + remaining > bottom -> {
          applied = remaining
          anchorView.offsetTopAndBottom(remaining)
        }
        else -> {
          val fv = footerView ?: addRecycledView(recycler, PageState.Footer, anchorPosition + 1, childCount, left, top = bottom)
          footerView = fv
          // This stops the anchor exactly where its bottom meets the footer peek line, so the next
          // pass hands the anchor role to the footer.
          val limit = bottom - fv.peekHeight - anchorView.decorHeight
          val decorTop = anchorView.decorTop
          val target = (decorTop + remaining).coerceAtLeast(limit)
          applied = target - decorTop
          anchorView.offsetTopAndBottom(applied)
        }
      }

      findViewByPosition(anchorPosition - 1)?.let { backingView ->
        if (anchorView.decorTop <= top) removeAndRecycleView(backingView, recycler)
        else positionBackingView(backingView, anchorPeek)
      }
      footerView?.let { positionFooterView(it, anchorView) }
      remaining -= applied
    } while (remaining < 0 && !done)

    anchor = State(anchorPosition, findAnchor(anchorPosition).decorTop, anchorPeek)
    return offset - remaining
  }

  /**
   * Moves the view by offset while clamping its top at limit, from above when max is true and from
   * below otherwise. When the limit is hit it calls onLimit with the pixels left over.
   */
  private fun offsetWithTopLimit(view: View, offset: Int, limit: Int, max: Boolean, onLimit: (Int) -> Unit): Int {
    val target = if (max) {
      (view.decorTop + offset).coerceAtMost(limit)
    } else {
      (view.decorTop + offset).coerceAtLeast(limit)
    }
    val applied = target - view.decorTop
    view.offsetTopAndBottom(applied)
    if (target == limit) onLimit(offset - applied)
    return applied
  }

  override fun onAttachedToWindow(view: RecyclerView) {
    super.onAttachedToWindow(view)
    recyclerView = view
  }

  override fun onDetachedFromWindow(view: RecyclerView, recycler: Recycler) {
    super.onDetachedFromWindow(view, recycler)
    recyclerView = null
  }

  /**
   * This is used to track whether we are transitioning between items
   * if onScrollStateChanged is called while transitioning, we will settle between
   * the views.
   *
   * @see RecyclerView.SCROLL_STATE_IDLE
   * @see RecyclerView.SCROLL_STATE_DRAGGING
   * @see RecyclerView.SCROLL_STATE_SETTLING
   */
  override fun onScrollStateChanged(state: Int) {
    if (isDebugMode) {
      val stateName = when (state) {
        RecyclerView.SCROLL_STATE_IDLE -> "idle"
        RecyclerView.SCROLL_STATE_DRAGGING -> "dragging"
        RecyclerView.SCROLL_STATE_SETTLING -> "settle"
        else -> "UNKNOWN STATE"
      }
      Timber.i("Scroll state changed to %s", stateName)
    }

    // The lock state has to be read before it is reset, to tell whether a settle is allowed.
    val wasLocked = shouldLockFling
    when (state) {
      RecyclerView.SCROLL_STATE_SETTLING -> Unit
      else -> {
        // Any state other than SETTLING ends the gesture or animation, so the lock, overscroll and
        // footer flag all start fresh.
        shouldLockFling = true
        overscrollDirection = null
        isSettlingToFooter = null
      }
    }

    // Only user-driven scrolls settle. A smooth scroll of our own has cleared the lock. Settling
    // also needs the anchor to be mid-transition, no smooth scroll in progress, and an attached
    // child to take the Context from.
    if (wasLocked && (state == RecyclerView.SCROLL_STATE_SETTLING || state == RecyclerView.SCROLL_STATE_IDLE)) {
      val context = getChildAt(0)?.context
      val range = getTransitionRange(anchor.position, anchor.peekHeight)
      if (anchor.top !in range || isSmoothScrolling || context == null) return
      settleScroll(context, range)
    }
  }

  override fun startSmoothScroll(smoothScroller: RecyclerView.SmoothScroller) {
    // Smooth scrolls may cross several limits within one scrollVerticallyBy call.
    shouldLockFling = false
    super.startSmoothScroll(smoothScroller)
  }

  private fun settleScroll(context: Context, range: IntRange) {
    // Projects the anchor top forward from the current velocity to choose a direction.
    val projected = (anchor.top + (velocity * 300)).toInt()
    val anchorMid = range.valueAt(0.5f)
    // A window one layout height tall that ends at the last transition pixel.
    val settleRange = IntRange(range.endInclusive - height, range.endInclusive)

    // If the projection falls inside the window, the side is picked by comparing the current top
    // with the middle of the range. Otherwise the projection picks the side. Settling up brings
    // the anchor to the top padding, and settling down brings the backing page to its current top.
    val settleUp = if (projected in settleRange) anchor.top < anchorMid else projected < settleRange.start
    val scroller = if (settleUp) {
      SmoothScroller(context, anchor.position, range.first - 1)
    } else {
      val backing = checkNotNull(findViewByPosition(anchor.position - 1)) { "Settling to backing view that can't be found" }
      SmoothScroller(context, anchor.position - 1, backing.decorTop)
    }

    // Starting a scroller that is already at its target is avoided.
    if (anchor.top == scroller.targetTop && anchor.position == scroller.targetPosition) return
    if (isDebugMode) Timber.i("Starting $scroller" +
      "(${anchor.top} @ $velocity px/ms in [ ${range.valueAt(0.3f)} | ${range.valueAt(0.5f)} | ${range.valueAt(0.7f)} ])")
    // A target position before the anchor means the current anchor ends up as the footer.
    isSettlingToFooter = scroller.targetPosition < anchor.position
    startSmoothScroll(scroller)
  }

  override fun scrollToPosition(position: Int) {
    // The top and the peek height are reset, and the position is clamped during the next layout.
    anchor = State(position, 0, null)
    requestLayout()
  }

  override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
    // For the anchor itself the sign of its top picks the direction. Any other target uses the
    // sign of the position difference.
    val direction = if (targetPosition == anchor.position) {
      findViewByPosition(anchor.position)?.decorTop ?: 0
    } else {
      targetPosition - anchor.position
    }
    return PointF(0f, direction.toFloat())
  }

  override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
    if (position !in 0 until state.itemCount) {
      Timber.w("Ignoring attempt to smooth scroll to position $position (!in 0 until ${state.itemCount})")
      return
    }
    // The target page should end with its top at the top padding.
    startSmoothScroll(SmoothScroller(recyclerView.context, position, top))
  }

  /**
   * Prefetches the page adjacent to the anchor in the scroll direction.
   */
  override fun collectAdjacentPrefetchPositions(
    dx: Int,
    dy: Int,
    state: RecyclerView.State,
    layoutPrefetchRegistry: LayoutPrefetchRegistry
  ) {
    val anchorView = findViewByPosition(anchor.position)
    if (childCount == 0 || dy == 0 || anchorView == null) return

    // The anchor's bounds as they would be after dy.
    val top = anchorView.decorTop - dy
    val bottom = top + anchorView.decorHeight
    val isPrefetchingUp = dy < 0
    val screenOffset = if (isPrefetchingUp) this.top - top else bottom - this.bottom
    val prefetchPosition = if (isPrefetchingUp) anchor.position - 1 else anchor.position + 1
    if (prefetchPosition !in 0 until state.itemCount) return

    // Reports how far the predicted edge is beyond the viewport, minus a quarter of the height,
    // and never below 0. For example, with a height of 2000 and an edge 400 px beyond, the result
    // is 0.
    layoutPrefetchRegistry.addPosition(prefetchPosition, (screenOffset - height / 4).coerceAtLeast(0))
  }

  override fun canScrollHorizontally(): Boolean = false
  override fun canScrollVertically(): Boolean = true

  /**
   * The anchor is returned as it is. Restoring a state of any other type falls back to
   * State.DEFAULT.
   */
  override fun onSaveInstanceState(): Parcelable = anchor
  override fun onRestoreInstanceState(state: Parcelable?) {
    super.onRestoreInstanceState(state)
    anchor = state as? State ?: State.DEFAULT
  }

  override fun supportsPredictiveItemAnimations(): Boolean = false
  /**
   * By default every page fills the RecyclerView in both directions.
   */
  override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
}
