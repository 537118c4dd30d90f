/*
 * Fragments implementing this are asked to reload when RefreshSwipeListener fires onRefresh.
 */
package ru.telrolio.core_lib.Listners;

public interface LoadDataIntf {
    void LoadDataSwipe();
}
