/*
 * Declares an abstract base class with no fields or methods, so subclasses inherit nothing from
 * it.
 */
package ru.telrolio.core_lib.ViewModel;

public abstract class BaseLogic_SubjArea {

}
