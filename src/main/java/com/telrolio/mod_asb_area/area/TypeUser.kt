/*
 * Lists the three user types as fixed enum constants.
 */
package com.telrolio.mod_asb_area.area

enum class TypeUser {
    SEV_FL, SEV_UL, KRSK
}
