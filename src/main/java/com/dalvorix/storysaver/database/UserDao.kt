package com.dalvorix.storysaver.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    // User Queries
    @Insert
    fun insertUser(user: UserEntity): Long

    // Rows that already exist (a switch or removal of an account) are replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUsers(users: List<UserEntity>)

    @Query("SELECT * FROM users")
    fun getAllUsers(): List<UserEntity>

    /**
     * A null uid deletes nothing, since uid = NULL never matches in SQL.
     */
    @Query("DELETE FROM users WHERE uid = :uid")
    fun deleteUser(uid: Int?)

    @Query("DELETE FROM users")
    fun deleteAllUsers()
}
