/*
 * Callback given a finished request's parsed JSON result, the context, HTTP status, message and
 * request name.
 */
package ru.telrolio.core_lib.Store;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public interface ArgumentProc {
    void Proc(JSONObject jObj, Context currentContext, int HTTPstatus, String HTTPMessage, String HTTPReqName) throws JSONException;

}
