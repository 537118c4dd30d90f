/*
 * Shows a cancelable alert dialog at once, setting the title and message only when they are
 * non-empty; the context must be able to host an AppCompat dialog.
 */
package ru.telrolio.core_lib.Handlers;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class InfoHandler {

    public static void InfoDialog(String title, String message, Context context){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if(title != null && !title.equals(""))
            dialog.setTitle(title);

        if(message != null && !message.equals(""))
            dialog.setMessage(message);

        dialog.setCancelable(true);

        dialog.show();
    }
}
