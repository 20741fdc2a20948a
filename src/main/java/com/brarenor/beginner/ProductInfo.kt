/*
 * Holds one product's store data for the page. All fields except storeId are optional and are
 * filled after construction. Equality and hash use only storeId, so two infos with the same id but
 * different prices compare equal.
 */
package com.brarenor.beginner

data class ProductInfo(val storeId : String ) {
    var price  : String? = null
    var title  : String? = null
    var start_date : Long? = null
    var end_date   : Long? = null
    var inCollection : String? = null
    var productKind : String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductInfo) return false
        if (storeId == other.storeId) return true
        return false
    }

    override fun hashCode(): Int {
        return storeId.hashCode()
    }

    /**
     * Builds a JSON object by hand and includes only non-null fields. For example, storeId "gold"
     * with only price "1" gives {"storeId":"gold","price":"1"}.
     */
    override fun toString(): String {
        var structure : String = "{"+"\"storeId\":"+"\""+storeId+"\""
        if (title != null)        {structure += ",\"title\":"+"\""+title+"\""}
        if (price != null)        {structure += ",\"price\":"+"\""+price+"\""}
        if (start_date != null)   {structure += ",\"start_date\":"+start_date}
        if (end_date != null)     {structure += ",\"end_date\":"+end_date}
        if (inCollection != null) {structure += ",\"inCollection\":"+"\""+inCollection+"\""}
        if (productKind != null)  {structure += ",\"productKind\":"+"\""+productKind+"\""}
        return "$structure}"
    }
}
