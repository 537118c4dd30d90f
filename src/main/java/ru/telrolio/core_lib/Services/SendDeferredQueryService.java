/*
 * Runs as a started Android service that retries stored deferred HTTP requests. Each pass runs in
 * an AsyncTask, loads DeferredQuery records ordered by dt, skips those already marked 409 or at
 * least three days old, posts the rest, and then updates or deletes each record depending on the
 * status. After a pass it sends the remaining count through the Messenger from the start intent.
 * It then reposts itself after 30 minutes on the main looper while records remain, or stops the
 * service when none do; onDestroy and onTaskRemoved remove any queued pass.
 */
package ru.telrolio.core_lib.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Model.DeferredQuery;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Parsers.JsonParser;
import ru.telrolio.core_lib.Store.StoreBase;

public class SendDeferredQueryService extends Service {
    /**
     * Lets the inner task call stopSelf on the enclosing service.
     */
    SendDeferredQueryService self = this;

    /**
     * Bound to the main looper, so the runnable, and with it AsyncTask.execute, runs on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new DeferredQueryTask().execute("");
        }
    };

    /**
     * Taken from the "MESSENGER" extra; when it is null, no count is sent.
     */
    private Messenger messageHandler;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; results go out only through the Messenger passed in the start
        // intent.
        return null;
    }

    public class DeferredQueryTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            ArrayList<DeferredQuery> queryList = getQuerys();
            if (queryList != null && queryList.size() > 0){
                for (DeferredQuery query :
                        queryList) {
                    // The long division truncates to whole days before the float conversion: 71
                    // hours gives 2 and the request is retried, 72 hours gives 3 and it is
                    // skipped.
                    long millisecondsInDay = 1000 * 60 * 60 * 24;//1 day
                    float DateDiffirent = (Calendar.getInstance().getTime().getTime() - query.dt.getTime()) / millisecondsInDay;

                    // Skipped records stay in the store, so they still count as remaining and keep
                    // the service rescheduling.
                    if(query.stat == 409 || DateDiffirent >= 3F)
                        continue;

                    JSONObject answer = new JSONObject();

                    // answer is filled in by the call, and stat holds the returned status code.
                    int stat = JsonParser.postJsonFromDefferedQuery(query.url, query.Method, query.file, query.boundary, answer);

                    // For status 0, 409 or 503 the record is kept with its new status and the
                    // answer's "obj" saved as text; any other status deletes both the record and
                    // its attached file.
                    if(stat == 0 || stat == 409 || stat == 503) {
                        String[] fnames = {"url", "Method", "file", "boundary", "dt", "stat", "answer"};


                        query.stat = stat;
                        if (answer.has("obj")) {
                            try {
                                query.answer = answer.getJSONObject("obj").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String[] whereArgs = {query.url, query.Method, query.file, query.boundary};
                        // The record is found by url, Method, file and boundary, none of which a
                        // pass changes.
                        StoreBase.UpdObject(DeferredQuery.class, query, " url=? and Method=? and file=? and boundary=? ", whereArgs);
                    }
                    else
                    {
                        // file holds a path, and an empty string means no file is attached.
                        if(!query.file.equals("")){
                            File file = new File(query.file);
                            file.delete();
                        }
                        String[] whereArgs = {query.url, query.Method, query.file, query.boundary};
                        StoreBase.DelObject(DeferredQuery. class, " url=? and Method=? and file=? and boundary=? ", whereArgs);
                    }

                }
            }

            // Read again so the count reflects the deletions made in this pass.
            queryList = getQuerys();
            Message msg = null;
            try {
                msg = Message.obtain();
                // arg1 carries the number of remaining records, 0 when the list is null.
                msg.arg1 = queryList != null ? queryList.size() : 0;
                if (messageHandler != null)
                    messageHandler.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The delay is 1000 * 60 * 30 = 1,800,000 ms.
            if (queryList != null && queryList.size() > 0)
                handler.postDelayed(runnable, 1000 * 60 * 30);//30 minuts
            else
                self.stopSelf();

            return null;
        }
    }

    /**
     * Returns all stored DeferredQuery records ordered by dt, passed as a where string of " 1=1
     * order by dt ". If a NullPointerException is thrown, the records gathered so far are
     * returned, so the result is never null.
     */
    public ArrayList<DeferredQuery> getQuerys() {
        ArrayList<DeferredQuery> result = new ArrayList<>();
        try {
            ArrayList<IdentityObject> objArray = StoreBase.GetObjectList(DeferredQuery.class, " 1=1 order by dt ", null);
            if (objArray.size() > 0) {
                for (IdentityObject identityObject :
                        objArray) {
                    DeferredQuery query = (DeferredQuery)identityObject;

                    result.add(query);
                }
            }
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent can be null when the system restarts the service; the previous messenger is then
        // kept.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null){
                messageHandler = (Messenger) extras.get("MESSENGER");
            }
        }
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }


    public static void SendDiffer(DeferredQuery query) {
    }


    @Override
    public void onDestroy() {
        // Removes any pass still queued on the handler.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        handler.removeCallbacks(runnable);
        super.onTaskRemoved(rootIntent);
    }
}
