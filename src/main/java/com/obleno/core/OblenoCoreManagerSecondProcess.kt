package com.obleno.core

import androidx.room.Room
import com.ad.core.AdSDKSecondProcess
import com.obleno.core.db.internal.OblenoCoreDatabase

object OblenoCoreManagerSecondProcess {

    internal var oblenoCoreDatabase: OblenoCoreDatabase? = null

    fun cleanup() {
        oblenoCoreDatabase = null
    }

    /**
     * Opens the same database file as OblenoCoreManager, with invalidation, so changes are shared
     * across both processes.
     */
    fun initialize() {
        AdSDKSecondProcess.applicationContext?.let {
            oblenoCoreDatabase = Room.databaseBuilder(
                    it,
                    OblenoCoreDatabase::class.java,
                    "obleno-core-database.db"
            ).enableMultiInstanceInvalidation()
                    .build()
        }
    }
}
