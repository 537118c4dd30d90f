/*
 * Jackson-mapped record with three optional fields, all defaulting to null; unknown JSON
 * properties are skipped instead of failing deserialization.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Movement(

    @JsonProperty("carLocate")
    val carLocate: Boolean? = null,

    @JsonProperty("id")
    val id: Int? = null,

    @JsonProperty("name")
    val name: String? = null,

)
