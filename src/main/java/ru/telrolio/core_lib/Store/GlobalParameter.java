/*
 * Holds static state shared across the library: a date formatter, the local database helper and
 * the subject-area logic object.
 */
package ru.telrolio.core_lib.Store;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.telrolio.core_lib.Parsers.SqlLiteParser;
import ru.telrolio.core_lib.ViewModel.BaseLogic_SubjArea;

public class GlobalParameter {

    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static SqlLiteParser LocalDBHelper;
    public static BaseLogic_SubjArea SubjArea;


    /**
     * Returns true only when cv is non-null and maps Key to a non-null value, so a key stored with
     * null gives false.
     */
    public static Boolean IsCValAvailable(ContentValues cv, String Key){
        Boolean rtrn = false;

        if(cv == null){
            return false;
        }

        if(cv.containsKey(Key)) {
            if(cv.get(Key)!=null){
                rtrn = true;
            }
        }
        return rtrn;
    }


}
