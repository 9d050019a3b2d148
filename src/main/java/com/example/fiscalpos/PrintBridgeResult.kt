/*
 * Answer to a page print request; toJson writes all four fields, with error empty unless set.
 */
package com.example.fiscalpos

import org.json.JSONObject

data class PrintBridgeResult(val type: String, val requestId: String, val success: Boolean, val error: String = "") {
    fun toJson(): String = JSONObject()
        .put("type", type)
        .put("requestId", requestId)
        .put("success", success)
        .put("error", error)
        .toString()
}
