/*
 * Converts between Platform and PlatformEntity; the entity gets LocalDataManager's account id,
 * with null or empty becoming an empty string.
 */
@file:JvmName("PlatformKt")

package com.telrolio.mod_asb_area.models

import ru.telrolio.jkh_lib.System.LocalDataManager

fun Platform.toEntity() = PlatformEntity(
    if(LocalDataManager.accountId != null && LocalDataManager.accountId != "") LocalDataManager.accountId else "",
    this.id,
    this.name
)
/**
 * The account id is dropped, since Platform has no field for it.
 */
fun PlatformEntity.toModel() = Platform(
    id = this.id,
    name = this.name
)
