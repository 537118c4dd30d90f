package ru.telrolio.mod_charge;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * Класс описывает поля модели EpdFile
 */
public class EpdFile extends IdentityObject {
    /**
     * Поле periodId
     */
    public String periodId;
    /**
     * Поле path
     */
    public String path;
}
