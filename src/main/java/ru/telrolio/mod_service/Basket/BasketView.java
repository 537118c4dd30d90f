/*
 * Drives the basket screen of a service order, for both a new order the user is still editing and
 * an already placed order shown read-only, as chosen by BasketFragment.Readonly. Binding runs once
 * and wires every control: it builds the service rows, fills the time slots, connects the date
 * picker, sets the main button text and action, then loads field values and attached files. Almost
 * all state lives in the hosting BasketFragment, reached by casting frag: items, customer fields,
 * chosen date and time slot, and files. Edits write straight back into that fragment, and the
 * fragment's actions (send, cancel, sign, repeat, pay, delete) are invoked from the listeners
 * here.
 */
package ru.telrolio.mod_service.Basket;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.SingleView.DatePicker;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.mod_service.Ordered.OrdersAdapter;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;

public class BasketView extends BaseViewLayerFragment {
    /**
     * Time slots offered in the picker dialog; index 0 is always a placeholder with an empty key,
     * so a list index maps directly to the dialog position.
     */
    ArrayList<KeyValue> timearray = new ArrayList<>();
    /**
     * Shallow copy of timearray, taken right after it is filled in createDisTime.
     */
    ArrayList<KeyValue> cloneTimeArray;

    /**
     * @param ctx      родительский контекст
     * @param frag     текущий Fragment
     * @param MainView текущее представление
     */
    protected BasketView(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        super(ctx, frag, MainView);
    }


    /**
     * Wires the whole screen; the order matters: createDisTime must fill timearray before
     * setViewValues matches the stored slot against it, and the status views hidden below must be
     * hidden before setViewValues shows them again for read-only orders.
     */
    void Binding() {
        MainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing only dismisses the parent when it is a BottomDialog; in any other host
                // the click does nothing.
                Fragment newfrag = frag.getParentFragment();
                if (newfrag instanceof BottomDialog) {
                    BottomDialog dp = (BottomDialog) newfrag;
                    dp.dismiss();
                }


            }
        });
        updateList();
        createDisTime();
        createDisDate();
        TextView fld_comment = MainView.findViewById(R.id.txt_comment);
        EditText edt_comment = MainView.findViewById(R.id.edt_comment);
        fld_comment.setText(Html.fromHtml("<u>Оставить комментарий</u>"));
        // In read-only mode the comment link text is replaced, although it still opens the editor
        // when clicked.
        if (((BasketFragment) frag).Readonly) {
            fld_comment.setText(Html.fromHtml("<u>Комментарий отсутствует</u>"));
        }
        fld_comment.setOnClickListener(view -> {
            fld_comment.setVisibility(View.INVISIBLE);
            edt_comment.setVisibility(View.VISIBLE);
        });

        //маска ввода телефона
        TextHandler.addPhoneNumberWatcher(MainView.findViewById(R.id.edt_phone), MainView.findViewById(R.id.edt_phone_mask));
        // The extra confirmation hook is added only for an editable basket, matching the CheckTick
        // gate in the button handler below.
        if (!((BasketFragment) frag).Readonly) {
            AddTick();
        }

        // Button label follows the same priority as the click handler: cancel when the order is
        // not archived and can be cancelled, otherwise sign when a signature is needed, otherwise
        // repeat.
        if (((BasketFragment) frag).Readonly) {
            if (((BasketFragment) frag).isNeedSign())
                ((TextView) MainView.findViewById(R.id.fld_itog)).setText("Подписать акт выполненных работ");
            else
                ((TextView) MainView.findViewById(R.id.fld_itog)).setText("Повторить");
            MainView.findViewById(R.id.txt_date).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.txt_sum).setVisibility(View.INVISIBLE);
            MainView.findViewById(R.id.txt_uk_note).setVisibility(View.GONE);
            MainView.findViewById(R.id.rating).setVisibility(View.VISIBLE);

            if (!((BasketFragment) frag).isArchive && ((BasketFragment) frag).hasCansel()) {
                ((TextView) MainView.findViewById(R.id.fld_itog)).setText("Отменить");
                MainView.findViewById(R.id.fld_itog).setBackgroundResource(R.drawable.bkgr_orange_r10);
            }
        } else {
            ((TextView) MainView.findViewById(R.id.fld_itog)).setText("Оформить заявку");
            MainView.findViewById(R.id.txt_date).setVisibility(View.GONE);
            MainView.findViewById(R.id.txt_sum).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.txt_uk_note).setVisibility(View.VISIBLE);

            MainView.findViewById(R.id.rating).setVisibility(View.GONE);
        }
        // A single button serves every mode; the branch taken here must stay in step with the
        // label chosen above.
        MainView.findViewById(R.id.fld_itog).setOnClickListener(view -> {
            ctx.blockForSec(MainView.findViewById(R.id.fld_itog));
            if (((BasketFragment) frag).Readonly) {
                if (!((BasketFragment) frag).isArchive && ((BasketFragment) frag).hasCansel())
                    ((BasketFragment) frag).Cansel();
                else {
                    if (((BasketFragment) frag).isNeedSign())
                        ((BasketFragment) frag).sign();
                    else ((BasketFragment) frag).Repeat();
                }
            } else {
                // For a new order, SendOrder runs only when CheckTick allows it, otherwise a toast
                // asks for the tick.
                if (CheckTick()) {
                    ((BasketFragment) frag).SendOrder();
                } else
                    Toast.makeText(ctx, "Для оформления заявки поставьте галочку", Toast.LENGTH_SHORT).show();
            }
        });
        MainView.findViewById(R.id.fld_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BasketFragment) frag).pay();
            }
        });

        // Read-only orders lock every customer input, including the date and time pickers.
        MainView.findViewById(R.id.dt_date).setEnabled(!((BasketFragment) frag).Readonly);
        MainView.findViewById(R.id.dt_time).setEnabled(!((BasketFragment) frag).Readonly);
        MainView.findViewById(R.id.edt_name).setEnabled(!((BasketFragment) frag).Readonly);
        MainView.findViewById(R.id.edt_phone).setEnabled(!((BasketFragment) frag).Readonly);
        MainView.findViewById(R.id.txt_comment).setEnabled(!((BasketFragment) frag).Readonly);
        MainView.findViewById(R.id.edt_comment).setEnabled(!((BasketFragment) frag).Readonly);
        // Status, reason and pay views start hidden; setViewValues shows them only for a read-only
        // order with at least one item.
        MainView.findViewById(R.id.txt_status_ttl).setVisibility(View.GONE);
        MainView.findViewById(R.id.statusText).setVisibility(View.GONE);
        MainView.findViewById(R.id.statusImg).setVisibility(View.GONE);
        MainView.findViewById(R.id.reasonText).setVisibility(View.GONE);
        MainView.findViewById(R.id.fld_pay).setVisibility(View.GONE);
        setViewValues();
        updateFiles();
    }

    /**
     * Rebuilds the slot list and attaches the picker dialog; when disareTimeSlot is set, only the
     * placeholder entry is loaded and offered.
     */
    private void createDisTime() {
            timearray.clear();
            timearray.add(new KeyValue("","Желаемое время"));
            if (!((BasketFragment) frag).disareTimeSlot)
                ((BasketData) ((BasketFragment) frag).IODataLayer).getTimeArr(timearray);
            cloneTimeArray = (ArrayList<KeyValue>) timearray.clone();
            //выбор времени
            MainView.findViewById(R.id.dt_time).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean readonly = ((BasketFragment) frag).disareTimeSlot;

                    AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
                    ad.setTitle("Желаемое время");
                    // The adapter shows each KeyValue through its toString, and the dialog
                    // position equals the timearray index handed to setTime.
                    ArrayAdapter<KeyValue> arr = new ArrayAdapter<>(ctx, R.layout.arr_item, timearray);

                    ad.setAdapter(arr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setTime(which);

                        }
                    });
                    ad.setCancelable(true);
                    ad.show();

                }


            });

    }

    /**
     * Stores the slot key in the fragment and shows its label; picking position 0 stores the empty
     * key and shows the placeholder text again.
     */
    void setTime(int wh) {

            ((BasketFragment) frag).dis_time = timearray.get(wh).Name;
            ((TextView) MainView.findViewById(R.id.dt_time)).setText(timearray.get(wh).Value);

            boolean readonly = ((BasketFragment) frag).disareTimeSlot;

    }

    /**
     * Opens a date picker whose earliest selectable date is one day from the current moment, so
     * today cannot be chosen.
     */
    private void createDisDate() {

        MainView.findViewById(R.id.dt_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker dp = new DatePicker();
                dp.parent = frag;
                Calendar cl=Calendar.getInstance();
                cl.add(Calendar.DATE,1);

                dp.mindate=cl.getTimeInMillis();
                dp.show(frag.getFragmentManager(), "datePicker");
            }
        });

    }


    /**
     * Shows the chosen date as dd.MM.yyyy and enables time selection only for a date strictly
     * after the current moment.
     */
    void OnDateInput(Date date, Object aDouble) {
        Calendar selectedDate = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        // A date equal to or earlier than now locks the time field and resets it to the
        // placeholder text; for example, today at midnight is earlier than now and so disables
        // time.
        if (date.compareTo(selectedDate.getTime()) <= 0) {
            MainView.findViewById(R.id.dt_time).setEnabled(false);
            ((TextView) MainView.findViewById(R.id.dt_time)).setText("Желаемое время");

        }
        else MainView.findViewById(R.id.dt_time).setEnabled(true);

        ((TextView) MainView.findViewById(R.id.dt_date)).setText(sdf.format(date));
    }




    /**
     * Copies fragment values into the views, matches the saved time slot and, for a read-only
     * order, fills in status, rating, answer and payment details from its first item.
     */
    public void setViewValues() {
        if (((BasketFragment) frag).dis_date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            ((TextView) MainView.findViewById(R.id.dt_date)).setText(sdf.format(((BasketFragment) frag).dis_date));
        }
        ((TextView) MainView.findViewById(R.id.edt_phone)).setText(((BasketFragment) frag).CustomerPhone);
        ((TextView) MainView.findViewById(R.id.edt_name)).setText(((BasketFragment) frag).CustomerName);
        ((TextView) MainView.findViewById(R.id.edt_comment)).setText(((BasketFragment) frag).CustomerComment);

        // A slot matches by exact key, or by prefix when the saved key is non-empty; the loop does
        // not stop, so the last match wins. A saved key of "" matches only the placeholder
        // exactly.
        for (int i=0; i<timearray.size(); i++) {
            if (timearray.get(i).Name.equals(((BasketFragment) frag).dis_time)) {
                ((TextView) MainView.findViewById(R.id.dt_time)).setText(timearray.get(i).Value);
            }
            else if (!((BasketFragment) frag).dis_time.equals("") && timearray.get(i).Name.startsWith(((BasketFragment) frag).dis_time)) {
                ((TextView) MainView.findViewById(R.id.dt_time)).setText(timearray.get(i).Value);
            }
        }

        boolean readonly = ((BasketFragment) frag).disareTimeSlot;

        // A non-empty comment shows the editor directly; otherwise the clickable link is shown
        // instead.
        if (((BasketFragment) frag).CustomerComment != null
                && !((BasketFragment) frag).CustomerComment.equals("")) {
            MainView.findViewById(R.id.txt_comment).setVisibility(View.INVISIBLE);
            MainView.findViewById(R.id.edt_comment).setVisibility(View.VISIBLE);
        }
        else {
            MainView.findViewById(R.id.txt_comment).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_comment).setVisibility(View.INVISIBLE);
        }


        // One watcher serves all three fields and copies all three texts back on any change; it is
        // attached after the setText calls above, so the initial fill does not trigger it on the
        // first run.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputText(MainView);
            }
        };
        ((EditText) MainView.findViewById(R.id.edt_phone)).addTextChangedListener(tw);
        ((EditText) MainView.findViewById(R.id.edt_name)).addTextChangedListener(tw);
        ((EditText) MainView.findViewById(R.id.edt_comment)).addTextChangedListener(tw);

        TextView txt_answer_ttl = ((TextView) MainView.findViewById(R.id.txt_answer_ttl));
        TextView txt_answer = ((TextView) MainView.findViewById(R.id.txt_answer));
        txt_answer_ttl.setVisibility(View.GONE);
        txt_answer.setVisibility(View.GONE);
        // Only the first item supplies the order-level date, rating, answer and status shown
        // below.
        if (((BasketFragment) frag).Readonly && ((BasketFragment) frag).Items.size()>0) {
            ServOrder item_order = ((BasketFragment) frag).Items.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            ((TextView) MainView.findViewById(R.id.txt_date)).setText("Дата заказа: " + (item_order.Date != null ? sdf.format(item_order.Date) : ""));
            // Recomputes the total and the main button's enabled state for the stored quantities.
            RecalcItog();
            if (item_order.rating > 0) {
                ((RatingBar) MainView.findViewById(R.id.rating)).setRating(item_order.rating);
                if (item_order.ratingComment != null && !item_order.ratingComment.equals("")){
                    MainView.findViewById(R.id.rate_comment).setVisibility(View.VISIBLE);
                    ((EditText) MainView.findViewById(R.id.rate_comment)).setText(item_order.ratingComment);
                }
            } else {
                MainView.findViewById(R.id.rating).setVisibility(View.GONE);
                MainView.findViewById(R.id.rate_comment).setVisibility(View.GONE);
            }
            if (item_order.answer != null && !item_order.answer.equals("")) {
                txt_answer_ttl.setVisibility(View.VISIBLE);
                txt_answer.setVisibility(View.VISIBLE);
                txt_answer.setText(item_order.answer);
            } else {
                txt_answer_ttl.setVisibility(View.GONE);
                txt_answer.setVisibility(View.GONE);

            }

            MainView.findViewById(R.id.txt_status_ttl).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.statusText).setVisibility(View.VISIBLE);
            OrdersAdapter.setStatus(MainView, ctx, item_order);
            // The pay button appears only for a non-archived order whose payStatus equals the
            // literal "К оплате"; a null status keeps it hidden.
            if (!((BasketFragment) frag).isArchive && item_order.payStatus != null && item_order.payStatus.equals("К оплате"))
                MainView.findViewById(R.id.fld_pay).setVisibility(View.VISIBLE);

        }

    }

    //передача введённых значений во фрагмент
    private void inputText(View v) {
        ((BasketFragment) frag).CustomerName = ((TextView) v.findViewById(R.id.edt_name)).getText().toString();
        ((BasketFragment) frag).CustomerPhone = ((TextView) v.findViewById(R.id.edt_phone)).getText().toString();
        ((BasketFragment) frag).CustomerComment = ((TextView) v.findViewById(R.id.edt_comment)).getText().toString();
    }

    /**
     * Unlike updateList's removeAllViews, removeAllViewsInLayout drops the rows without requesting
     * a new layout pass.
     */
    void kostilDelViews() {
        ((LinearLayout) MainView.findViewById(R.id.basketList)).removeAllViewsInLayout();
    }

    /**
     * Rebuilds one row per basket item; each row's listeners capture its ServOrder and mutate it
     * in place, so totals always read the live quantities.
     */
    void updateList() {
        LinearLayout listLayout = MainView.findViewById(R.id.basketList);
        listLayout.removeAllViews();
        for (ServOrder serv : ((BasketFragment) frag).Items) {
            View view = ctx.getLayoutInflater().inflate(R.layout.orderitembasket, listLayout, false);
            ((TextView) view.findViewById(R.id.txt_serv)).setText(serv.servname + ", " + serv.units);
            // A price of "-1" is replaced in the item itself by the text "дог."; that text then
            // fails to parse, so the row and the total count it as 0.
            if (serv.servprice!=null && serv.servprice.equals("-1"))
                serv.servprice = "дог.";
            ((TextView) view.findViewById(R.id.txt_servprice)).setText(ctx.getString(R.string.price_rub, serv.servprice));
            ((EditText) view.findViewById(R.id.edt_qty)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty or non-numeric input sets the quantity to 0 rather than keeping the
                    // previous value.
                    try {
                        serv.qty = Integer.parseInt(s.toString());
                    }
                    catch (Exception ex){
                        serv.qty=0;
                    }
                    ((TextView) view.findViewById(R.id.txt_itogprice)).setText(getPrice(serv));
                    RecalcItog();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The quantity watcher is attached before this call, so setting the quantity text here
            // fires it and recalculates the total for the new row.
            Recalc(serv, view);
            view.findViewById(R.id.img_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v_) {

                    // The quantity never drops below 1 through this button; at 1 the user is asked
                    // whether to delete the service, and only "yes" calls delFromBasket.
                    if (serv.qty > 1) {
                        serv.qty = serv.qty - 1;
                        Recalc(serv, view);
                    } else {
                        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
                        ad.setMessage("Количество услуг не может быть меньше одной. Удалить услугу?");
                        ad.setPositiveButton(ctx.getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((BasketFragment) frag).delFromBasket(serv);
                            }
                        });

                        ad.setNegativeButton(ctx.getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {

                            }
                        });
                        ad.setCancelable(true);
                        ad.show();
                    }
                }
            });
            view.findViewById(R.id.img_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v_) {
                    serv.qty = serv.qty + 1;
                    Recalc(serv, view);
                }
            });
            // Read-only rows hide the plus and minus buttons and lock quantity editing.
            if (((BasketFragment) frag).Readonly) {
                view.findViewById(R.id.img_plus).setEnabled(false);
                view.findViewById(R.id.img_minus).setEnabled(false);
                view.findViewById(R.id.edt_qty).setEnabled(false);
                view.findViewById(R.id.img_plus).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.img_minus).setVisibility(View.INVISIBLE);
                // txt_qty is looked up by name, so layouts without it keep the disabled quantity
                // editor visible; with it, the row shows "qty units" and the service name without
                // units.
                TextView txt_qty_view = view.findViewById(ResHandler.getId(ctx, "txt_qty"));
                if (txt_qty_view != null) {
                    view.findViewById(R.id.edt_qty).setVisibility(View.INVISIBLE);
                    txt_qty_view.setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.txt_serv)).setText(serv.servname);
                    txt_qty_view.setText(serv.qty + " " + serv.units);

                }

            }
            ctx.setFonts(view);
            listLayout.addView(view);
        }
    }

    /**
     * Writing the quantity text triggers the row's watcher, which parses it back and also
     * refreshes the grand total.
     */
    private void Recalc(ServOrder orderRow, View basketView) {
        ((TextView) basketView.findViewById(R.id.txt_itogprice)).setText(getPrice(orderRow));
        ((EditText) basketView.findViewById(R.id.edt_qty)).setText(String.format(Locale.getDefault(), "%d", orderRow.qty));
    }
    /**
     * Sums price times quantity over all items, counting any unparseable price as 0; for example,
     * prices "150.5" and "дог." with quantities 2 and 3 give 301.0.
     */
    double calcItogRub(){
        double res = 0.0;
        for (ServOrder order : ((BasketFragment) frag).Items) {
            double ordersServPrice;
            try {
                ordersServPrice = Double.parseDouble(order.servprice);
            } catch (Exception ex) {
                ex.printStackTrace();
                ordersServPrice = 0;
            }
            res += ordersServPrice * order.qty;
        }
        return res;
    }
    /**
     * qty counts rows, while kolvo counts units across rows; the button is enabled for a positive
     * total, or a zero total with at least one unit, and disabled for a negative total.
     */
    private void RecalcItog() {
        int qty = ((BasketFragment) frag).Items.size();
        double itog = 0.0;
        int kolvo = 0;
        for (ServOrder order : ((BasketFragment) frag).Items) {
            double ordersServPrice;
            try {
                ordersServPrice = Double.parseDouble(order.servprice);
            } catch (Exception ex) {
                ex.printStackTrace();
                ordersServPrice = 0;
            }
            itog += ordersServPrice * order.qty;
            kolvo += order.qty;
        }
        if (itog > 0.0 || (itog == 0.0 && kolvo > 0))
            MainView.findViewById(R.id.fld_itog).setEnabled(true);
        else
            MainView.findViewById(R.id.fld_itog).setEnabled(false);
        String sqty = "услуг";
        // Chooses the Russian plural from the row count: 1 and 21 give "услуга", 3 and 22 give
        // "услуги", 5 to 20 give "услуг".
        if (qty > 0 && qty < 5 || qty > 20) {
            int v = qty % 10;
            if (v == 1)
                sqty = "услуга";
            if (v > 1 && v < 5)
                sqty = "услуги";
        }

        ((TextView) MainView.findViewById(R.id.txt_sum2)).setText(String.format("Итого %1$s %2$s на %3$s руб."
                , Integer.toString(qty), sqty, TextHandler.MoneyToStrTryTrimZ(itog)));
        ((TextView) MainView.findViewById(R.id.txt_sum)).setText("Корзина");
        // An empty basket clicks the close button, which dismisses the parent BottomDialog when
        // there is one.
        if (qty < 1) {
            MainView.findViewById(R.id.close).performClick();
        }
    }

    /**
     * Formats one row's cost as price times quantity, with an unparseable price counting as 0.
     */
    private String getPrice(ServOrder orderRow) {
        String res;
        double ordersServPrice;
        try {
            ordersServPrice = Double.parseDouble(orderRow.servprice);
        } catch (Exception ex) {
            ex.printStackTrace();
            ordersServPrice = 0;
        }
        // A negative product resets the item's quantity to 0; for example, price "-5" with
        // quantity 2 gives -10, so qty becomes 0 and the row shows 0.
        if (ordersServPrice * orderRow.qty < 0.0) {
            orderRow.qty = 0;
        }
        res = ctx.getString(R.string.price_rub,TextHandler.MoneyToStrTryTrimZ(ordersServPrice * orderRow.qty));
        return res;
    }

    /**
     * Returns the load_send view for callers.
     */
    public View getLoadSend() {
        return MainView.findViewById(R.id.load_send);
    }
    /**
     * Returns the main action button under the name used by callers.
     */
    public View getLoadDisSend() {
        return MainView.findViewById(R.id.fld_itog);
    }

    /**
     * Returns the load_file view for callers.
     */
    View getLoadFile() {
        return MainView.findViewById(R.id.load_file);
    }

    /**
     * Protected hook that Binding calls only for an editable basket; it does nothing here.
     */
    protected void AddTick() {

    }

    /**
     * Protected gate checked before SendOrder; here it always allows sending.
     */
    protected boolean CheckTick() {
        return true;
    }

    /**
     * Rebuilds the attachment list from the fragment's Files and hides its header when there are
     * none.
     */
    void updateFiles() {
        LinearLayout listLayout = MainView.findViewById(R.id.lay_files);
        listLayout.removeAllViews();
        if (((BasketFragment) frag).Files.size() > 0) {
            MainView.findViewById(R.id.txt_files).setVisibility(View.VISIBLE);
            ((TextView) MainView.findViewById(R.id.txt_files)).setText(ctx.getString(R.string.added_files,((BasketFragment) frag).Files.size()));
        for (FileItem fi : ((BasketFragment) frag).Files) {
            View view = ctx.getLayoutInflater().inflate(R.layout.file, listLayout, false);
            ((TextView) view.findViewById(R.id.name)).setText(fi.name);
            ((ImageView) view.findViewById(R.id.img)).setImageBitmap(fi.bitmap);
            if (((BasketFragment) frag).Readonly) {
                view.findViewById(R.id.del).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.del).setVisibility(View.VISIBLE);
            }
            // Deleting removes the item from the fragment's list and rebuilds the whole list; in
            // read-only mode the button stays invisible and cannot be clicked.
            view.findViewById(R.id.del).setOnClickListener(v -> {
                ((BasketFragment) frag).Files.remove(fi);
                updateFiles();
            });
            view.setOnClickListener(v -> {
                // A file without a uri opens from its bitmap; a content uri is passed as its full
                // string, and any other scheme as its path only.
                if (fi.uri == null)
                    ctx.OpenBitmap(fi.bitmap);
                else if (fi.uri.getScheme().equals("content"))
                        OpenFile(fi.uri.toString(), fi);
                    else
                OpenFile(fi.uri.getPath(), fi);
            });
            listLayout.addView(view);
        }
        }
        else
        MainView.findViewById(R.id.txt_files).setVisibility(View.GONE);
    }

    /**
     * Hands the file's type and location string to ctx.OpenFile.
     */
    void OpenFile(String fi_uri, FileItem fi){
        Uri uri = Uri.fromFile(new File(fi_uri));
                ctx.OpenFile(fi.type, fi_uri);
    }
    /**
     * Resets the date and time fields to their prompt texts; the fragment's stored date and slot
     * are not changed here.
     */
    void clearDtTm() {
       ((TextView) MainView.findViewById(R.id.dt_date)).setText(R.string.enter_date);
       ((TextView) MainView.findViewById(R.id.dt_time)).setText(R.string.enter_time);

    }
}
