/*
 * Defines the Room row for the mercury_event table: an auto-numbered id, a uuid, a type string and
 * two BLOB columns holding the event and client fields as raw bytes. Equality and hashing are
 * written by hand because a data class would compare the arrays by reference.
 */
package com.obleno.mercury.plugin.internal.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "mercury_event")
internal data class MercuryEvent(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    val uuid: String,
    val type: String,
    @ColumnInfo(name = "event", typeAffinity = ColumnInfo.BLOB) val event: ByteArray,
    @ColumnInfo(name = "client_fields", typeAffinity = ColumnInfo.BLOB) val clientFields: ByteArray
) {
    // Byte arrays are compared by content; uuid takes no part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MercuryEvent

        if (id != other.id) return false
        if (type != other.type) return false
        if (!event.contentEquals(other.event)) return false
        if (!clientFields.contentEquals(other.clientFields)) return false

        return true
    }

    /**
     * Mixes exactly the fields that equals checks, so equal events always hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + type.hashCode()
        result = 31 * result + event.contentHashCode()
        result = 31 * result + clientFields.contentHashCode()
        return result
    }
}
