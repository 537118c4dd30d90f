/*
 * Jackson-mapped record of an optional id and name; unknown JSON properties are ignored and absent
 * ones stay null.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Platform(

    @JsonProperty("id")
    val id: Int? = null,

    @JsonProperty("name")
    val name: String? = null,



)
