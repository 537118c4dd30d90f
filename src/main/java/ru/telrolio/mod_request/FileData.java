package ru.telrolio.mod_request;

import ru.telrolio.core_lib.Model.IdentityObject;

/**
 * Ties a file to its request through ParentId; name and extension are stored separately.
 */
public class FileData extends IdentityObject {
    String id; //идентификатор на сервере
    String identifier; //индетификатор во внешней базе
    String ParentId; // идентификатор запроса
    String name; //имя файла
    String extention; //расширение файла
}
