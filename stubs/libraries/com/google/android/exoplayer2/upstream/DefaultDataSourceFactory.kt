// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (stubs/libraries): keeps the user agent,
// which SimpleExoPlayer sends as a header for non-file Uris.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(val context: Context, val userAgent: String) : DataSource.Factory
