// Stand-in for ExoPlayer 2.x's DataSource (stubs/libraries): only the nested Factory type is used;
// the MediaPlayer behind SimpleExoPlayer reads the media itself.
package com.google.android.exoplayer2.upstream

interface DataSource {
    interface Factory
}
