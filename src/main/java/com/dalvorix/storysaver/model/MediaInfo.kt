/*
 * An immutable Serializable record of one media item; every property is a val set once through the
 * constructor.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class MediaInfo(
    val url: String?,
    val thumbnailUrl: String?,
    val tag: String?,
    val videoFlag: Int,
    val isChild: Boolean?,
    val sizeMb: Float,
    val id: Long?,
    val userPk: Long?,
    val ownerName: String?,
    val owner: String?,
) : Serializable
