/*
 * A Room table and DAO for cached product details. insertOrUpdate copies the fields of a
 * SkuDetails into one row per sku. The reads return those rows, either as LiveData filtered by
 * type or as a single row looked up by sku.
 */
package com.brarenor.beginner.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

/**
 * The store's details of one product, as last fetched. originalJson rebuilds the SkuDetails that
 * a purchase flow needs.
 */
@Entity
data class AugmentedSkuDetails(
    @PrimaryKey val sku: String,
    val type: String,
    val title: String,
    val price: String,
    val originalJson: String
)

@Dao
abstract class AugmentedSkuDetailsDao {

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = :type")
    abstract fun getSkuDetailsOfType(type: String): LiveData<List<AugmentedSkuDetails>>

    fun getInappSkuDetails() = getSkuDetailsOfType(BillingClient.SkuType.INAPP)

    fun getSubscriptionSkuDetails() = getSkuDetailsOfType(BillingClient.SkuType.SUBS)

    /**
     * This query is synchronous and returns null when the sku has no row; LocalBillingDb does not
     * allow main-thread queries, so Room rejects a call from that thread.
     */
    @Query("SELECT * FROM AugmentedSkuDetails WHERE sku = :sku")
    abstract fun getById(sku: String): AugmentedSkuDetails?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(skuDetails: AugmentedSkuDetails)

    /**
     * REPLACE makes a later fetch of the same sku overwrite its row.
     */
    fun insertOrUpdate(skuDetails: SkuDetails) = insert(
        AugmentedSkuDetails(skuDetails.sku, skuDetails.type, skuDetails.title, skuDetails.price, skuDetails.originalJson)
    )
}
