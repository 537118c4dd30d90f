/*
 * Declares no members, so implementing it adds only the type itself.
 */
package ru.telrolio.core_lib.Other;

public interface IStartActivity {
}
