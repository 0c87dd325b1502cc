/*
 * One ip_ports row with all fields non-null, as getAllIpPorts rebuilds it.
 */
package com.renvonix.servicemw

data class IpPort(
    val ipAddress: String,
    val printerPort: Int,
    val nomePrinter: String,
    val usbPrinter: String,
    val fiscalePrinter: String,
    val baudRate: String
)
