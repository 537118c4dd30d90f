/*
 * Request parameters like ReqParams but without platformId: account id, session and uuid, null by
 * default; unknown JSON properties are ignored.
 */
package com.telrolio.mod_asb_area.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ReqParamsPlatform(

    @JsonProperty("accountId")
    val accountId: String? = null,

    @JsonProperty("session")
    val session: String? = null,

    @JsonProperty("uuid")
    val uuid: String? = null,
)
