/*
 * Request topic from the server or store. An empty parentId makes it a top-level group in the
 * picker. toString returns ViewName, so string views show that name.
 */
package ru.telrolio.mod_request;

import ru.telrolio.core_lib.Model.IdentityObject;

public class ReqType extends IdentityObject {

        public String id = null;

        public String externalId;
        public String ViewName;
        public String parentId;
        public String Description;
        public String accountId; // Принадлежность к лицевому счету
        public int order_int;
        public String comment;

        @Override
        public String toString() {
                return ViewName;
        }

}
