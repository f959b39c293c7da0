// Stand-in for the AudioWave library's AudioWaveView (stubs/libraries): draws bars sampled from raw
// bytes, with a progress from 0 to 100 that can be set or dragged.
package rm.com.audiowave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs
import kotlin.math.max

class AudioWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barCount = 100
    private val mainHandler = Handler(Looper.getMainLooper())
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x33, 0x99, 0xFF) }

    // One amplitude per bar, each from 0 to 1.
    private var samples = FloatArray(0)

    @Volatile
    private var progressValue = 0f
    private var progressListener: OnProgressListener? = null

    /** Progress from 0 to 100. */
    val progress: Float
        get() = progressValue

    /** Sets the progress (clamped to 0..100); may be called from any thread. */
    fun setProgress(value: Float) {
        progressValue = value.coerceIn(0f, 100f)
        postInvalidate()
        progressListener?.onProgressChanged(progressValue, false)
    }

    fun setOnProgressListener(listener: OnProgressListener) {
        progressListener = listener
    }

    /**
     * Down-samples the bytes to one amplitude per bar (the largest absolute byte value in each
     * slice) on a background thread, then on the main thread stores them, redraws and calls
     * listener.onComplete().
     */
    fun setRawData(bytes: ByteArray, listener: OnSamplingListener) {
        Thread {
            val result = sample(bytes)
            mainHandler.post {
                samples = result
                invalidate()
                listener.onComplete()
            }
        }.start()
    }

    private fun sample(bytes: ByteArray): FloatArray {
        val count = minOf(barCount, bytes.size)
        val result = FloatArray(count)
        for (i in 0 until count) {
            val from = (i.toLong() * bytes.size / count).toInt()
            val to = ((i + 1).toLong() * bytes.size / count).toInt()
            var peak = 0
            for (j in from until to) {
                peak = max(peak, abs(bytes[j].toInt()))
            }
            result[i] = peak / 128f
        }
        return result
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                progressListener?.onStartTracking(progressValue)
            }
            MotionEvent.ACTION_MOVE -> {
                if (width > 0) {
                    progressValue = (event.x / width * 100f).coerceIn(0f, 100f)
                    invalidate()
                    progressListener?.onProgressChanged(progressValue, true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                progressListener?.onStopTracking(progressValue)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bars = samples
        if (bars.isEmpty() || width == 0 || height == 0) return
        val step = width.toFloat() / bars.size
        val barWidth = max(1f, step * 0.7f)
        val centerY = height / 2f
        val progressX = width * progressValue / 100f
        for (i in bars.indices) {
            val left = i * step
            val barHeight = max(2f, bars[i] * height)
            val paint = if (left + barWidth / 2 < progressX) progressPaint else wavePaint
            canvas.drawRect(left, centerY - barHeight / 2, left + barWidth, centerY + barHeight / 2, paint)
        }
    }
}
