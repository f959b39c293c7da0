// Stand-in for ExoPlayer 2.x's ProgressiveMediaSource (stubs/libraries): holds the Uri of a
// single media file and the data source factory it was made with.
package com.google.android.exoplayer2.source

import android.net.Uri

import com.google.android.exoplayer2.upstream.DataSource

class ProgressiveMediaSource(val uri: Uri, val dataSourceFactory: DataSource.Factory) {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ProgressiveMediaSource {
            return ProgressiveMediaSource(uri, dataSourceFactory)
        }
    }
}
