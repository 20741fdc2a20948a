/*
 * Checks that ProductInfo prints as JSON with only its set fields and with start_date as a number,
 * and that equality and hashing go by storeId alone.
 */
package com.brarenor.beginner

import org.junit.Assert.assertEquals
import org.junit.Test

class ProductInfoTest {
    @Test
    fun jsonLeavesOutNullFieldsAndKeepsDatesNumbers() {
        assertEquals("""{"storeId":"x"}""", ProductInfo("x").toString())
        val owned = ProductInfo("x").apply {
            title = "Lesson"
            price = "1.99"
            start_date = 1600000000000
            inCollection = "PURCHASED"
        }
        assertEquals(
            """{"storeId":"x","title":"Lesson","price":"1.99","start_date":1600000000000,"inCollection":"PURCHASED"}""",
            owned.toString()
        )
    }

    @Test
    fun oneEntryPerStoreId() {
        val cheap = ProductInfo("x").apply { price = "1" }
        val dear = ProductInfo("x").apply { price = "2" }
        // Only storeId counts, so different prices still compare equal and collapse into one set
        // entry.
        assertEquals(cheap, dear)
        assertEquals(1, setOf(cheap, dear, ProductInfo("x")).size)
        assertEquals(2, setOf(cheap, ProductInfo("y")).size)
    }
}
