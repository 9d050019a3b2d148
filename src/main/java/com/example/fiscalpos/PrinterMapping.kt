/*
 * A printer name mapped to an IP and port, kept in settings.
 */
package com.example.fiscalpos

data class PrinterMapping(val name: String, val ip: String, val port: Int)
