// Stand-in for the AudioWave library's OnProgressListener (stubs/libraries): told about progress
// changes and drags on an AudioWaveView.
package rm.com.audiowave

interface OnProgressListener {
    fun onStartTracking(progress: Float)
    fun onStopTracking(progress: Float)
    fun onProgressChanged(progress: Float, byUser: Boolean)
}
