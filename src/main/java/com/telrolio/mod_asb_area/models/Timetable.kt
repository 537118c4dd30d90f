/*
 * Holds a dated timetable read from JSON by Jackson, with unknown keys skipped and every property
 * nullable with a default so that partial payloads still map.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.time.LocalDate

/**
 * The property arrivalTime is read from the JSON key platformArrivalTime, and callers must still
 * handle a null timetable even though it defaults to an empty list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Timetable(
    @JsonProperty("date")
    val date: LocalDate? = null,

    @JsonProperty("timetable")
    val timetable: List<TimetableItem>? = emptyList(),

    @JsonProperty("type")
    val type: String? = null,

    @JsonProperty("platformArrivalTime")
    val arrivalTime: Long? = null,

    @JsonProperty("status")
    val status: String? = null,

    @JsonProperty("updatedAt")
    val updatedAt: String? = null
)
