/*
 * Keeps purchases exactly as signed, with the purchase JSON as the key and its signature beside
 * it, so they can be verified again; the Purchase overloads convert on the way in and out.
 */
package com.brarenor.beginner.billingrepo.localdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import com.android.billingclient.api.Purchase

/** A purchase as the store signed it, so that it can be matched and verified again. */
@Entity
data class CachedPurchase(
    @PrimaryKey val originalJson: String,
    val signature: String
)

@Dao
abstract class PurchaseDao {

    @Query("SELECT * FROM CachedPurchase")
    abstract fun getPurchases(): List<CachedPurchase>

    /**
     * REPLACE means inserting the same JSON twice leaves one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg purchases: CachedPurchase)

    @Delete
    abstract fun delete(purchase: CachedPurchase)

    fun insert(vararg purchases: Purchase) =
        insert(*purchases.map { CachedPurchase(it.originalJson, it.signature) }.toTypedArray())

    fun delete(purchase: Purchase) = delete(CachedPurchase(purchase.originalJson, purchase.signature))
}
