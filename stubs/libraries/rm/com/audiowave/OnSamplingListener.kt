// Stand-in for the AudioWave library's OnSamplingListener (stubs/libraries): told when
// AudioWaveView has finished sampling raw data.
package rm.com.audiowave

interface OnSamplingListener {
    fun onComplete()
}
