/*
 * One stored service request. The id labels the screen title and forms the "mes_q_" attachment
 * key, and answer is shown when it is non-empty.
 */
package ru.telrolio.mod_request;

import java.util.ArrayList;
import java.util.Date;

import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;

public class Request extends IdentityObject {

        public Integer id;

        public String topic;
        public int topicId;
        public String status;
        public int statusId;

        public String externalTopicId;
        public Date createdDate;
        public String text;
        public String accountId;
        public String answer;// Ответ

        public ArrayList<FileItem> filesData;//Файлы

        public int files;
}
