/*
 * Pairs a start date with an end date as one window.
 */
package com.obnevio.mcinsight.domain

import java.time.LocalDate

data class SettlementWindow(val start: LocalDate, val end: LocalDate)
