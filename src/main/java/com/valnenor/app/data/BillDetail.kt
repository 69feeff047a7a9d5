package com.valnenor.app.data

/**
 * Field names match the payload keys exactly, so renaming one breaks deserialization. Absent
 * numeric fields read as zero and absent flags as false, so a missing total cannot be told from a
 * real zero.
 */
data class BillDetail(
    val BillId: Int,
    val BillNumber: Int,
    val BillDate: String? = null,
    val SubTotal: Double = 0.0,
    val TaxAmount: Double = 0.0,
    val DiscountAmount: Double = 0.0,
    val GrandTotal: Double = 0.0,
    val TechnicianName: String? = null,
    val PaymentMethod: String? = null,
    val IsPaid: Boolean = false,
    val SettlementMethod: String? = null,
    val IsCancelled: Boolean = false,
    val CancelReason: String? = null,
    val CancelledByName: String? = null,
    val AlignmentReadingsBefore: String? = null,
    val AlignmentReadingsAfter: String? = null,
    val Vehicle: BillVehicleInfo? = null,
    val Customer: CustomerSummary? = null,
    val Items: List<BillItem> = emptyList()
)
