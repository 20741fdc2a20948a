/*
 * Opens the Room database over the three billing tables and hands out their DAOs; getInstance
 * builds it once per process and returns that same instance afterwards.
 */
package com.brarenor.beginner.billingrepo.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The local cache of the store's product details and purchases: one instance per process. */
@Database(
    entities = [AugmentedSkuDetails::class, CachedPurchase::class, Entitlement::class],
    version = 1,
    exportSchema = false
)
abstract class LocalBillingDb : RoomDatabase() {
    abstract fun skuDetailsDao(): AugmentedSkuDetailsDao
    abstract fun purchaseDao(): PurchaseDao
    abstract fun entitlementsDao(): EntitlementsDao

    companion object {
        private const val DATABASE_NAME = "purchase_db"

        @Volatile
        private var INSTANCE: LocalBillingDb? = null

        fun getInstance(context: Context): LocalBillingDb =
            INSTANCE ?: synchronized(this) {
                // applicationContext keeps the database from holding on to a caller's activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, LocalBillingDb::class.java, DATABASE_NAME)
                    .build().also { INSTANCE = it }
            }
    }
}
