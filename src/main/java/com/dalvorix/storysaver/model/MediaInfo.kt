package com.dalvorix.storysaver.model

import java.io.Serializable

/**
 * Immutable: every property is a val fixed at construction.
 */
class MediaInfo(
    val url: String?,
    val kind: String?,
    val tag: String?,
    val durationSeconds: Int,
    val isChild: Boolean?,
    val sizeMb: Float,
    val fileSize: Long?,
    val createdAt: Long?,
    val ownerName: String?,
    val owner: String?,
) : Serializable
