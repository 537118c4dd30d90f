/*
 * Holds one timetable entry, a day label and a number, read by Jackson with unknown keys ignored
 * and both fields optional.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TimetableItem(
    @JsonProperty("day")
    val day: String? = null,

    @JsonProperty("number")
    val number: Int? = null
)
