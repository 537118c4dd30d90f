/*
 * Flat item record whose string form is text_sbj, "" by default; its int id is separate from the
 * inherited innerId.
 */
package ru.telrolio.core_lib.Model;

public class SublistSpinItem extends IdentityObject {
    public String type_sbj;
    public int LastId;
    public String uuid;
    public int chldCnt = 0;
    public int group_id = 0;
    public int id = 0;
    public String text_sbj = "";
    public boolean expand = false;

    @Override
    public String toString() {
        return text_sbj;
    }
}
