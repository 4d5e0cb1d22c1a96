package com.obleno.core.db.internal

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase

/**
 * A batch of analytics events waiting for its upload: the events as JSON, keyed by the uuid the
 * upload worker is given.
 */
@Entity(tableName = "aws_pinpoint_task")
data class AwsPinpointTask(
    @PrimaryKey @ColumnInfo(name = "uuid") val uuid: String,
    @ColumnInfo(name = "payload") val payload: String?
)

@Dao
interface AwsPinpointTaskDao {
    @Insert
    fun insert(task: AwsPinpointTask)

    @Query("SELECT * FROM aws_pinpoint_task WHERE uuid = :uuid LIMIT 1")
    fun findByUUID(uuid: String): AwsPinpointTask?

    @Delete
    fun delete(task: AwsPinpointTask)
}

@Database(entities = [AwsPinpointTask::class], version = 1, exportSchema = false)
abstract class OblenoCoreDatabase : RoomDatabase() {
    abstract fun awsPinpointTaskDao(): AwsPinpointTaskDao
}
