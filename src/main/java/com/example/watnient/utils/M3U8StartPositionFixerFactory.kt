package com.example.watnient.utils

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

/**
 * Factory that wraps a DataSource with M3U8 start position fixer.
 */
@OptIn(UnstableApi::class)
class M3U8StartPositionFixerFactory(
    private val upstreamFactory: DataSource.Factory
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        // Each call builds a fresh wrapper, so the per-open state in M3U8StartPositionFixer is
        // never shared between data sources.
        val upstream = upstreamFactory.createDataSource()
        return M3U8StartPositionFixer(upstream)
    }
}
