package com.bralavik.ordering.model

enum class PrinterType {
    /**
     * Default type in PrinterConfig when no printer type is given.
     */
    NONE,
    LAN,      // LAN printer
    SUNMI     // SUNMI built-in printer
}
