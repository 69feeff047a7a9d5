package com.valnenor.app.data

/**
 * Property names are the camelCase of the payload keys (Network.gson maps them), so renaming one
 * breaks deserialization. Absent
 * numeric fields read as zero and absent flags as false, so a missing total cannot be told from a
 * real zero.
 */
data class BillDetail(
    val billId: Int,
    val billNumber: Int,
    val billDate: String? = null,
    val subTotal: Double = 0.0,
    val taxAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val grandTotal: Double = 0.0,
    val technicianName: String? = null,
    val paymentMethod: String? = null,
    val isPaid: Boolean = false,
    val settlementMethod: String? = null,
    val isCancelled: Boolean = false,
    val cancelReason: String? = null,
    val cancelledByName: String? = null,
    val alignmentReadingsBefore: String? = null,
    val alignmentReadingsAfter: String? = null,
    val vehicle: BillVehicleInfo? = null,
    val customer: CustomerSummary? = null,
    val items: List<BillItem> = emptyList()
)
