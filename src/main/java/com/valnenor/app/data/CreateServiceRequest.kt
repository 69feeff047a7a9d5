package com.valnenor.app.data

/**
 * A new job for a vehicle, which the server turns into a numbered bill. A null paymentMethod
 * leaves the bill pending; the readings are JSON strings of [WheelAlignmentReadings].
 */
data class CreateServiceRequest(
    val vehicleId: Int,
    val technicianName: String?,
    val paymentMethod: String?,
    val alignmentDone: Boolean,
    val alignmentReadingsBefore: String?,
    val alignmentReadingsAfter: String?,
    val items: List<BillItem>
)
