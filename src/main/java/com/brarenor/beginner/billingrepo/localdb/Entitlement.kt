/*
 * A Room table with one row per entitled sku; inserting an sku that is already there replaces its
 * row, so no duplicates build up.
 */
package com.brarenor.beginner.billingrepo.localdb

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey

/** What the user is entitled to, by product. */
@Entity
data class Entitlement(@PrimaryKey val sku: String)

@Dao
interface EntitlementsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entitlement: Entitlement)
}
