// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (stubs/libraries): the MediaPlayer behind
// SimpleExoPlayer reads the file itself, so this only keeps what it was made with.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(val context: Context, val userAgent: String) : DataSource.Factory
