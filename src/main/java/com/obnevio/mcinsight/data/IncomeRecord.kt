/*
 * One platform's income for one data month, with amounts in RMB.
 */
package com.obnevio.mcinsight.data

data class IncomeRecord(
    val id: String,
    val platform: String,
    val dataMonth: String,
    val status: String,
    val incomeRmb: Double,
    val taxRmb: Double,
    val techServiceFeeRmb: Double,
    val usageFeeRmb: Double,
) {
    /**
     * Income minus tax and both fees, floored at zero, so 100 − 10 − 20 − 80 = −10 becomes 0.
     */
    val actualNetRmb: Double
        get() = (incomeRmb - taxRmb - techServiceFeeRmb - usageFeeRmb).coerceAtLeast(0.0)
}
