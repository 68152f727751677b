/*
 * Computes seat and centre-panel geometry for a ten-seat judge arena from the viewport size, game
 * phase and header height. Landscape tablets of at least 1000×680 use fixed sizes. Every other
 * screen scales from a 390×844 reference through scaleFor. Seats 1–4 run up the left rail, 5 and 6
 * form a top pair, and 7–10 run down the right rail.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaPhase

/** A point on the arena canvas, in dp. */
data class ArenaPoint(val x: Float, val y: Float)

data class AndroidJudgeArenaLayout(
    val width: Float,
    val viewportHeight: Float,
    val phase: SportsMafiaPhase = SportsMafiaPhase.DayDiscussion,
    val headerHeight: Float = 0f,
) {
    /**
     * For example, 1200×800 qualifies, while 800×1200 fails because it is portrait.
     */
    val wideTablet = width >= 1_000f && viewportHeight >= 680f && width > viewportHeight
    val scale = if (wideTablet) {
        1.10f
    } else {
        // For example, 360×800 gives min(0.923, 0.948) = 0.923, which is kept because it lies
        // inside 0.76–1.56.
        scaleFor(width, viewportHeight)
    }

    val seatWidth = if (wideTablet) 180f else 68f * scale
    val seatHeight = if (wideTablet) 104f else 96f * scale
    private val playfieldWidth = if (wideTablet) minOf(width, 1_060f) else width
    /**
     * The trailing if applies only to the padding term. At width 390 with scale 1, this gives 0 +
     * 34 + 8 = 42, and the right rail mirrors it at 348.
     */
    private val leftRailX = (width - playfieldWidth) / 2f + seatWidth / 2f + if (wideTablet) 12f else 8f * scale
    private val rightRailX = width - leftRailX
    private val topPairOffset = if (wideTablet) 150f else minOf(width * 0.16f, 62f * scale)
    private val topLeftX = width / 2f - topPairOffset
    private val topRightX = width / 2f + topPairOffset
    val topSafeBottom = if (wideTablet) {
        maxOf(138f, headerHeight + 12f)
    } else {
        if (headerHeight > 0f) headerHeight + 12f else 132f * scale
    }

    /**
     * The result never falls below the viewport. With scale 1 and no header, natural height is 132
     * + 443.52 + 36 = 611.52, portrait height is 699.52 and 611.52/0.89 ≈ 687.1, so an 844
     * viewport wins.
     */
    val height = run {
        val naturalHeight = topSafeBottom + seatHeight * 4.62f + 36f
        val portraitHeight = naturalHeight + 88f * scale
        maxOf(viewportHeight, portraitHeight, naturalHeight / 0.89f)
    }
    /**
     * Reserves the larger of 88×scale and 11% of the height at the bottom.
     */
    private val bottomSafeY = height - maxOf(88f * scale, height * 0.11f)
    private val topPairY = topSafeBottom + seatHeight / 2f
    private val centerTop = topSafeBottom + seatHeight + 6f * scale
    private val centerBottom = if (wideTablet) height - 92f else bottomSafeY - 10f * scale
    val centerPanelWidth = minOf(
        width - 2f * (seatWidth + 16f * scale),
        if (wideTablet && phase == SportsMafiaPhase.Night) 520f else if (wideTablet) 420f else 248f * scale,
    )
    /**
     * Clamped at zero so a cramped layout cannot produce a negative panel height.
     */
    val centerPanelHeight = minOf(centerBottom - centerTop, viewportHeight - 24f).coerceAtLeast(0f)
    val center = ArenaPoint(width / 2f, centerTop + centerPanelHeight / 2f)
    /**
     * The side rails start a little below the top pair and end half a seat above the bottom
     * reserve.
     */
    private val sideRailYs = distributeSideRail(topPairY + seatHeight * 0.62f, bottomSafeY - seatHeight / 2f)

    /**
     * Any seat number outside 1–10 falls back to the arena's centre.
     */
    fun position(seatNumber: Int): ArenaPoint = when (seatNumber) {
        1 -> ArenaPoint(leftRailX, sideRailYs[3])
        2 -> ArenaPoint(leftRailX, sideRailYs[2])
        3 -> ArenaPoint(leftRailX, sideRailYs[1])
        4 -> ArenaPoint(leftRailX, sideRailYs[0])
        5 -> ArenaPoint(topLeftX, topPairY)
        6 -> ArenaPoint(topRightX, topPairY)
        7 -> ArenaPoint(rightRailX, sideRailYs[0])
        8 -> ArenaPoint(rightRailX, sideRailYs[1])
        9 -> ArenaPoint(rightRailX, sideRailYs[2])
        10 -> ArenaPoint(rightRailX, sideRailYs[3])
        else -> ArenaPoint(width / 2f, height / 2f)
    }

    companion object {
        fun scaleFor(width: Float, height: Float): Float =
            (minOf(width / 390f, height / 844f)).coerceIn(0.76f, 1.56f)

        private fun distributeSideRail(from: Float, to: Float): List<Float> {
            // Returns four evenly spaced points that include both ends; from 100 to 400 gives 100,
            // 200, 300, 400.
            val step = (to - from) / 3f
            return listOf(from, from + step, from + step * 2f, to)
        }
    }
}
