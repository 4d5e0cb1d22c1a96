/*
 * Holds the Room database over the single mercury_event table as one shared instance. getInstance
 * builds it lazily and disposeDatabase tears it down, after which the next getInstance builds a
 * fresh one. Both paths lock the companion object, so a build and a dispose cannot interleave.
 */
package com.obleno.mercury.plugin.internal.db

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.obleno.obfuscated.dao.MercuryEventDao

@Database(entities = [MercuryEvent::class], version = 1)
internal abstract class MercuryEventDatabase : RoomDatabase() {

    abstract fun mercuryEventDao(): MercuryEventDao

    companion object {

        /**
         * Volatile so the unlocked first read in getInstance sees a fully published instance.
         */
        @VisibleForTesting
        @Volatile
        internal var sharedInstance: MercuryEventDatabase? = null

        fun getInstance(context: Context): MercuryEventDatabase {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: buildDatabase(
                    context
                ).also { sharedInstance = it }
            }
        }

        fun disposeDatabase() {
            synchronized(this) {
                sharedInstance?.close()
                sharedInstance = null
            }
        }

        private fun buildDatabase(context: Context): MercuryEventDatabase {
            // Passing the application context keeps the database from holding a shorter-lived
            // context.
            return Room.databaseBuilder(
                context.applicationContext,
                MercuryEventDatabase::class.java,
                "mercury-analytics.db"
            ).enableMultiInstanceInvalidation()
                .build()
        }
    }
}
