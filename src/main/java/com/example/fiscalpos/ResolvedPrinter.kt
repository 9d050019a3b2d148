/*
 * The address a print job goes to, with the name it was requested by.
 */
package com.example.fiscalpos

data class ResolvedPrinter(val name: String, val ip: String, val port: Int)
