package com.valnenor.app.data.cache

/** One cached read: the JSON of its data under a tenant-scoped key, and when it was written. */
data class CacheEntry(val key: String, val json: String, val updatedAt: Long)
