/*
 * Fetches an account's transactions from the transaction/list2 endpoint and turns each JSON entry
 * into a TransactionItem in the hosting TransactionsActivity's Transactions list. After each
 * change it saves that list asynchronously, filtered by accountId, and calls the activity's
 * Refresh. getTransactions replaces the list and sorts it newest first. LoadUp asks for entries
 * dated up to the end of the month before the oldest item passed in, then appends them. LastDate
 * and doNtLoadUp are shared by both: LoadUp stops paging once a page repeats a known entry, and
 * only getTransactions resets that state, so it should run first.
 */
package ru.telrolio.mod_transactions;

import android.view.View;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.JsonHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

class TransactionsData extends BaseIODataLayer {

    /**
     * Passed to the first request as its ViewDialog, so it must be set before getTransactions is
     * called or the request gets null.
     */
    View load;

    /**
     * Oldest item date that LoadUp has paged back from; it only ever moves earlier.
     */
    Date LastDate=null;
    /**
     * Once true, LoadUp returns at once; only getTransactions clears it.
     */
    boolean doNtLoadUp = false;
    TransactionsData(ActivitySubjectArea Ctx) {
        super(Ctx);
    }

    void getTransactions() {
        LastDate = null;
        doNtLoadUp = false;
        JsonStore JC = new JsonStore(ctx);
        // ctx must be a TransactionsActivity; each cast here throws ClassCastException otherwise.
        JC.SetParams("accountId", ((TransactionsActivity) ctx).accountId);
        ArgumentProc Proc = (R, C, Code, Message, ext) -> {
            // A null response or one without a transactions key only shows a toast and keeps the
            // current list.
            if (R != null && R.has("transactions")) {
                try {
                    // The list is cleared only after the array is read, so a malformed
                    // transactions value throws before the old list is lost.
                    JSONArray arr = R.getJSONArray("transactions");
                    ((TransactionsActivity)ctx).Transactions.clear();

                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                    for (int i = 0; i < arr.length(); i++ ) {
                        TransactionItem item = new TransactionItem();
                        JSONObject transaction = arr.getJSONObject(i);

                        item.accountId = ((TransactionsActivity)ctx).accountId;

                        try {
                            // Date is null when the key is missing, JSON null, empty or the zero
                            // date; anything else is parsed with the dotted pattern in the default
                            // locale, and a parse failure also gives null.
                            item.date = transaction.isNull("date") || transaction.optString("date").equals("") || transaction.optString("date").equals("0000-00-00") ? null : format.parse(transaction.optString("date"));
                        }
                        catch (ParseException e) {
                            item.date = null;
                        }

                        // The amount arrives in hundredths, so 12345 becomes 123.45; a missing
                        // amount gives 0.
                        item.amount = JsonHandler.getDouble(transaction, "amount", 0d) / 100d;
                        item.type = transaction.optString("type");
                        // Receipt wins whenever its key exists, even with an empty value;
                        // checkLink is used only when receipt is absent.
                        item.url = transaction.optString("receipt");
                        if (transaction.has("checkLink") && !transaction.has("receipt"))
                            item.url = transaction.optString("checkLink");
                        item.reason = ((TransactionsActivity) ctx).description;
                        // Pending is true when the key is missing or null, or when it holds 1; a
                        // value of 0 gives false.
                        item.pending = transaction.isNull("pending") || transaction.optInt("pending") == 1;
                        item.fail = transaction.optBoolean("fail");
                        item.failMessage = transaction.optString("failMessage");
                        ((TransactionsActivity) ctx).Transactions.add(item);
                    }

                    // Sorts newest first, with dateless items last, so a list holding a later
                    // date, no date and an earlier date ends up as later, earlier, no date.
                    Collections.sort(((TransactionsActivity) ctx).Transactions, new Comparator<TransactionItem>() {
                        @Override
                        public int compare(TransactionItem T1, TransactionItem T2) {
                            if (T1==null || T2==null)
                                return 0;
                            // items without a date go last
                            if (T1.date==null || T2.date==null)
                                return T1.date==T2.date ? 0 : (T1.date==null ? 1 : -1);
                            // Negating compareTo reverses the natural ascending date order.
                            return -1*T1.date.compareTo(T2.date);
                        }
                    });

                    // The whole list is handed to the store, not just the new entries.
                    StoreBase.SetListAsync(TransactionItem.class, ((TransactionsActivity)ctx).Transactions, " accountId=? ", new String[]{((TransactionsActivity)ctx).accountId});
                    ((TransactionsActivity)ctx).Refresh();
                } catch (JSONException e) {
                    // A JSON error part-way leaves the list partly rebuilt, unsorted, unsaved and
                    // not refreshed.
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(C, ServerErrorHandler.GetErrMessage(Message, "error"), Toast.LENGTH_LONG).show();
            }
        };

        JC.ParamType = JsonStore.WO_API_JSON_PARAM;
        JC.ViewDialog = load;
        JC.RequestForFullURL(ctx.getString(R.string.apiv2url)+"transaction/list2", Proc, JsonStore.RequestMethod.POST,  "ViewDialog", true);
    }

    void LoadUp(TransactionItem item, View v) {
        // Stops all paging after a page whose first entry was already listed.
        if (doNtLoadUp) return;
        String DateUntil = "";
        // Only an item older than LastDate moves the cut-off; otherwise DateUntil stays empty and
        // is still sent.
        if (item!=null && item.date!=null && (LastDate==null || item.date.before(LastDate))) {
            LastDate = item.date;
            Calendar D = Calendar.getInstance();

            // last day of the previous month
            D.setTime(LastDate);
            // Setting day 1 and then subtracting one day lands on the last day of the previous
            // month, crossing into the previous year when the month is January; for example, day
            // 17 of a month becomes the last day of the month before.
            D.set(Calendar.DAY_OF_MONTH, 1);
            D.add(Calendar.DAY_OF_MONTH, -1);
            new Date();

            Date NewD = D.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Formatted with dashes, unlike the dotted pattern used when parsing responses.
            DateUntil = format.format(NewD);
        }

        JsonStore JC = new JsonStore(ctx);
        JC.SetParams("accountId", ((TransactionsActivity) ctx).accountId, "dateUntil", DateUntil);
        ArgumentProc Proc = (R, C, Code, Message, ext) -> {
            if (R != null && R.has("transactions")) {
                try {
                    JSONArray arr = R.getJSONArray("transactions");

                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

                    // If the page's first entry is already in the list, nothing is added and
                    // doNtLoadUp ends paging.
                    if (!alreadyHas(arr)) {
                        // New items are appended after the existing ones without re-sorting.
                        for (int i = 0; i < arr.length(); i++) {
                            TransactionItem item1 = new TransactionItem();
                            JSONObject transaction = arr.getJSONObject(i);

                            item1.accountId = ((TransactionsActivity) ctx).accountId;

                            try {
                                item1.date = transaction.isNull("date") || transaction.optString("date").equals("") || transaction.optString("date").equals("0000-00-00") ? null : format.parse(transaction.optString("date"));
                            } catch (ParseException e) {
                                item1.date = null;
                            }

                            item1.amount = JsonHandler.getDouble(transaction, "amount", 0d) / 100d;
                            item1.type = transaction.optString("type");
                            item1.url = transaction.optString("receipt");
                            if (transaction.has("checkLink") && !transaction.has("receipt"))
                                item1.url = transaction.optString("checkLink");
                            item1.reason = ((TransactionsActivity) ctx).description;
                            item1.pending = transaction.isNull("pending") || transaction.optInt("pending") == 1;
                            item1.fail = transaction.optBoolean("fail");
                            item1.failMessage = transaction.optString("failMessage");
                            ((TransactionsActivity) ctx).Transactions.add(item1);
                        }

                        StoreBase.SetListAsync(TransactionItem.class, ((TransactionsActivity) ctx).Transactions, " accountId=? ", new String[]{((TransactionsActivity) ctx).accountId});
                        ((TransactionsActivity) ctx).Refresh();
                    }
                    else {
                        doNtLoadUp = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(C, ServerErrorHandler.GetErrMessage(Message, "error"), Toast.LENGTH_LONG).show();
            }
        };

        JC.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The caller's view, not load, serves as ViewDialog for paging requests.
        JC.ViewDialog = v;
        JC.RequestForFullURL(ctx.getString(R.string.apiv2url)+"transaction/list2", Proc, JsonStore.RequestMethod.POST,  "ViewDialog", true);
    }

    /**
     * True when the first entry of Tr matches a listed item on date, amount and type. An empty
     * array or empty list gives false. Any exception in the loop ends the check with false.
     */
    boolean alreadyHas(JSONArray Tr) {
        boolean res = false;

        if (Tr.length() > 0 && ((TransactionsActivity) ctx).Transactions.size() > 0) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

                for (TransactionItem item : ((TransactionsActivity) ctx).Transactions) {
                    JSONObject tr = Tr.getJSONObject(0);
                    Date date;
                    try {
                        date = tr.isNull("date") || tr.optString("date").equals("") || tr.optString("date").equals("0000-00-00") ? null : format.parse(tr.optString("date"));
                    } catch (ParseException e) {
                        date = null;
                    }

                    double amount = JsonHandler.getDouble(tr, "amount", 0d) / 100d;
                    String type = tr.optString("type");

                    // Two null dates count as equal; amounts must match exactly after the division
                    // by 100.
                    if ((item.date == null ? date == null : item.date.equals(date)) && amount == item.amount && type.equals(item.type))
                        return true;
                }
            }
            catch (Exception ignored) {}
        }

        return res;
    }
}
