/*
 * Draws a line chart of sensor readings over a trailing time window ending at the current moment.
 * render stores the readings, window length and unit, and configure recolours the paints; both
 * call invalidate so that onDraw runs again. onDraw keeps only readings inside the window and
 * scales their values to the visible min and max with some padding. It then plots them as a
 * smoothed curve over a gradient fill, or as a single dot when only one reading is visible. The
 * date labels along the bottom are drawn in every case except when the view is too small to hold
 * the plot area.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryGraph(context: Context) : View(context) {
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE1E0D9.toInt()
        strokeWidth = dp(1f)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF315B45.toInt()
        strokeWidth = dp(1.8f)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF737C74.toInt()
        textSize = dp(9f)
    }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF315B45.toInt() }
    private val path = Path()
    private val fillPath = Path()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Connected in list order, so readings are expected sorted by timestamp.
     */
    private var points: List<SensorReading> = emptyList()
    private var rangeMs = 60_000L
    private var unit = "°C"
    private var emptyText = "No readings in this period"

    /**
     * The point marker and the fill use the line colour, and the gradient is rebuilt from
     * linePaint on every draw.
     */
    fun configure(textColor: Int, gridColor: Int, lineColor: Int) {
        textPaint.color = textColor
        gridPaint.color = gridColor
        linePaint.color = lineColor
        pointPaint.color = lineColor
        fillPaint.color = lineColor
        invalidate()
    }

    fun render(readings: List<SensorReading>, selectedRangeMs: Long, measurementUnit: String) {
        points = readings
        rangeMs = selectedRangeMs
        unit = measurementUnit
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = dp(43f)
        val right = width - dp(8f)
        val top = dp(18f)
        val bottom = height - dp(26f)
        // Skips drawing entirely when the view is too small for the plot area.
        if (right <= left || bottom <= top) return
        // Grid lines at the top, the middle and the bottom of the plot.
        repeat(3) { index ->
            val y = top + (bottom - top) * index / 2f
            canvas.drawLine(left, y, right, y, gridPaint)
        }
        val now = System.currentTimeMillis()
        // Readings with future timestamps are dropped as well as old ones.
        val visible = points.filter { it.timestamp >= now - rangeMs && it.timestamp <= now }
        if (visible.isEmpty()) {
            // Distinguishes having no data at all from having no data in the selected window.
            canvas.drawText(if (points.isEmpty()) "No sensor history yet" else emptyText, left, (top + bottom) / 2f, textPaint)
            drawTimeLabels(canvas, left, right, now)
            return
        }

        val lowest = visible.minOf { it.value }
        val highest = visible.maxOf { it.value }
        // Example: values 20 to 25 give padding 0.6, so low is 19.4 and range is 6.2. If every
        // value is 21, padding falls to the floor of 0.1 (0.5 for "% RH"), which keeps the flat
        // line centred instead of dividing by zero.
        val padding = maxOf((highest - lowest) * 0.12, if (unit == "% RH") 0.5 else 0.1)
        val low = lowest - padding
        val range = maxOf(highest - lowest + 2 * padding, 0.01)
        canvas.drawText(unit, dp(2f), top + dp(4f), textPaint)
        canvas.drawText(String.format(Locale.US, "%.1f", highest), dp(2f), top + dp(17f), textPaint)
        canvas.drawText(String.format(Locale.US, "%.1f", lowest), dp(2f), bottom, textPaint)
        drawTimeLabels(canvas, left, right, now)

        if (visible.size == 1) {
            val point = visible.single()
            // Example: with a 60000 ms window, a reading 30000 ms old has fraction 0.5 and
            // sits halfway across. coerceIn pins it inside the plot.
            val x = left + ((point.timestamp - (now - rangeMs)).toFloat() / rangeMs).coerceIn(0f, 1f) * (right - left)
            val y = bottom - ((point.value - low) / range).toFloat() * (bottom - top)
            canvas.drawCircle(x, y, dp(2.5f), pointPaint)
            return
        }
        val plotted = visible.map { point ->
            val x = left + ((point.timestamp - (now - rangeMs)).toFloat() / rangeMs).coerceIn(0f, 1f) * (right - left)
            val y = bottom - ((point.value - low) / range).toFloat() * (bottom - top)
            x to y
        }
        buildSmoothPath(plotted)

        // Copies the curve, then drops to the baseline and back to the start, so the closed shape
        // fills the area under the line.
        fillPath.set(path)
        fillPath.lineTo(plotted.last().first, bottom)
        fillPath.lineTo(plotted.first().first, bottom)
        fillPath.close()
        // Clears the alpha byte of the line colour, giving 0x48 alpha at the top and full
        // transparency at the bottom.
        fillPaint.shader = LinearGradient(
            0f, top, 0f, bottom,
            (linePaint.color and 0x00FFFFFF) or 0x48000000,
            linePaint.color and 0x00FFFFFF,
            Shader.TileMode.CLAMP
        )
        canvas.drawPath(fillPath, fillPaint)
        // Detaches the per-draw gradient so the shader does not linger between frames.
        fillPaint.shader = null
        canvas.drawPath(path, linePaint)
        // Marks the most recent reading.
        canvas.drawCircle(plotted.last().first, plotted.last().second, dp(2.5f), pointPaint)
    }

    private fun buildSmoothPath(points: List<Pair<Float, Float>>) {
        // rewind clears the reused path without reallocating it.
        path.rewind()
        val first = points.first()
        path.moveTo(first.first, first.second)
        if (points.size == 1) return
        // Control points are derived from the neighbouring points so the curve passes smoothly through each one
        for (index in 0 until points.lastIndex) {
            val current = points[index]
            val next = points[index + 1]
            // At either end the missing neighbour is replaced by the segment's own endpoint, which
            // flattens the tangent there.
            val before = points.getOrElse(index - 1) { current }
            val after = points.getOrElse(index + 2) { next }
            val firstControlX = current.first + (next.first - before.first) / 6f
            val firstControlY = current.second + (next.second - before.second) / 6f
            val secondControlX = next.first - (after.first - current.first) / 6f
            val secondControlY = next.second - (after.second - current.second) / 6f
            path.cubicTo(firstControlX, firstControlY, secondControlX, secondControlY, next.first, next.second)
        }
    }

    private fun drawTimeLabels(canvas: Canvas, left: Float, right: Float, now: Long) {
        // Windows of a full day or longer show dates instead of times.
        val pattern = if (rangeMs >= 24 * 60 * 60_000L) "MMM d" else "HH:mm"
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        val y = height - dp(5f)
        canvas.drawText(format.format(Date(now - rangeMs)), left, y, textPaint)
        val middle = format.format(Date(now - rangeMs / 2))
        val middleWidth = textPaint.measureText(middle)
        // Centres the midpoint label under the middle of the plot.
        canvas.drawText(middle, (left + right - middleWidth) / 2, y, textPaint)
        val rightLabel = "now"
        val rightWidth = textPaint.measureText(rightLabel)
        canvas.drawText(rightLabel, right - rightWidth, y, textPaint)
    }

    /**
     * Converts density-independent pixels to pixels using the current display density.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density
}
