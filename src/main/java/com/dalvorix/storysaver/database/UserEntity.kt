package com.dalvorix.storysaver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * uid 0 means not yet inserted; isDefault is nullable, so null and false stay distinct.
 */
@Entity(tableName = "users")
data class UserEntity(
    val userId: String?,
    val username: String?,
    val fullName: String?,
    val profilePicture: String?,
    val dsUserId: String?,
    val sessionId: String?,
    val cookie: String?,
    var isDefault: Boolean?,
    @PrimaryKey(autoGenerate = true)
    val uid: Int = 0,
)
