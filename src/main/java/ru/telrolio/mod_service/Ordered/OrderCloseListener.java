/*
 * Callbacks the host activity implements: ConfirmDialog sends the user's verdict through
 * SendConfirm and asks for photos or files through getPicClick and getFileClick.
 */
package ru.telrolio.mod_service.Ordered;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.FileItem;

public interface OrderCloseListener {
    abstract void SendAnswer(String reqID, boolean isFail);

    abstract void SendConfirm(String reqId, boolean passed, String Comment, ArrayList<FileItem> FilesList);

    abstract void getFileClick();

    abstract void getPicClick();
}
