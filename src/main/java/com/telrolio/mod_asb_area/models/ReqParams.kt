/*
 * Jackson-mapped request parameters: account, platform, session and uuid as optional strings
 * defaulting to null; unknown JSON properties are ignored when reading.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ReqParams(

    @JsonProperty("accountId")
    val accountId: String? = null,

    @JsonProperty("platformId")
    val platformId: String? = null,

    @JsonProperty("session")
    val session: String? = null,

    @JsonProperty("uuid")
    val uuid: String? = null,
)
