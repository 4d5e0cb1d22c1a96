/*
 * Room access to the mercury_event table: single inserts, reads in id order, a count, and batch
 * deletes.
 */
package com.obleno.obfuscated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.obleno.mercury.plugin.internal.db.MercuryEvent

@Dao
internal interface MercuryEventDao {
    @Insert
    fun insert(event: MercuryEvent)

    @Query("SELECT * FROM mercury_event ORDER BY id")
    fun getAll(): List<MercuryEvent>

    @Query("SELECT COUNT(*) FROM mercury_event")
    fun count(): Int

    /**
     * Rows are matched by the given events' primary keys.
     */
    @Delete
    fun deleteAll(events: List<MercuryEvent>)
}
