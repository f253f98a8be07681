package com.cyteNia;

/**
 * The type of the download cache that the sections bind to; AudioCacheService implements it.
 */
interface AudioCacheApi {
}
