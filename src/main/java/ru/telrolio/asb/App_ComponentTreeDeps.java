/*
 * Empty final class with no members, holding no state or behaviour.
 */
package ru.telrolio.asb;

public final class App_ComponentTreeDeps {
}
