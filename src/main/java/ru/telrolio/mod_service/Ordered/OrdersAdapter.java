/*
 * Fills a list with order rows: for each ServOrder it inflates an orderitem layout and sets the
 * date, status, number, subject, text, price detail, answer text, attachment flag and rating. An
 * order whose arr holds sub-orders is shown as a bundle, with a summed price and a collapsible
 * inner list. The open or closed state of that list is kept per order id in expanded, so it
 * survives rows being rebuilt. Taps on a row and on the rating area go to the hosting
 * OrderedActivity. setStatus is public and static, so the same status colouring can be applied to
 * any view holding the same ids.
 */
package ru.telrolio.mod_service.Ordered;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;

public class OrdersAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    private ArrayList<ServOrder> OrderArray;

    /**
     * Holds one KeyValue per order id that has been toggled, with Value "1" for open and "0" for
     * closed; an id that was never toggled counts as closed. Entries are never removed, so the
     * state lasts as long as the adapter does.
     */
    ArrayList<KeyValue> expanded = new ArrayList<>();

    /**
     * The context is cast to OrderedActivity and ActivityBase in getView and multiOrder, so it
     * must be both or those casts throw. The list is stored by reference, so later changes to it
     * show up once the adapter is refreshed.
     */
    public OrdersAdapter(Context context, ArrayList<ServOrder> OrderArray) {
        ctx = context;
        this.OrderArray = OrderArray;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return OrderArray.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return OrderArray.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only while the list order does.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so each row is
        // built from scratch for its order.
        View view = lInflater.inflate(R.layout.orderitem, parent, false);
        final ServOrder o = (ServOrder) getItem(position);

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        // An order without a createDate has no Date and shows no date.
        ((TextView) view.findViewById(R.id.dateText)).setText(o.Date != null ? format.format(o.Date) : ""); // date
        setStatus(view, ctx, o);



        // The detail line is hidden when there is nothing to price (zero qty, no units, and an
        // empty or "0" price) and for every PPR order whatever its values. Otherwise it shows qty,
        // units and the total: qty 2 with servprice "150" gives 2, the units, then the formatted
        // 300.
        if ((o.qty == 0 && (o.units == null || o.units.isEmpty())
                            && (o.servprice == null || o.servprice.isEmpty() || o.servprice.equals("0")))
                || o.orderType.equals(OrderedActivity.ORDER_TYPE_PPR)) {
            view.findViewById(R.id.detailText).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.detailText).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.detailText)).setText(o.qty + " " + o.units + ", " + getPrice(o));
        }

        // The shown number falls back from number to externalId to id, skipping a null or empty
        // value at each step.
        String id = o.number;
        if (id == null || id.isEmpty()) id = o.externalId;
        if (id == null || id.isEmpty()) id = o.id;
        ((TextView) view.findViewById(R.id.numberText)).setText("Заявка № " + id);      // id zayavki
        ((TextView) view.findViewById(R.id.groupText)).setText(o.subject);  // nazvanie
        ((TextView) view.findViewById(R.id.nameText)).setText(o.text);      // service
        view.findViewById(R.id.nameText).setVisibility(View.VISIBLE);

        if (o.answer != null && !o.answer.isEmpty()) {
            view.findViewById(R.id.answerText).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.answerText)).setText(Html.fromHtml("<b>Ответ УК:</b> " + o.answer));
        } else {
            view.findViewById(R.id.answerText).setVisibility(View.GONE);
        }

        if (o.Attach > 0) {
            view.findViewById(R.id.attach).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.attach).setVisibility(View.GONE);
        }

        // The rating bar appears once the order has a rating, or while showRating is set.
        if (o.rating > 0 || o.showRating) {
            view.findViewById(R.id.rating).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rating_click).setVisibility(View.VISIBLE);
            ((RatingBar) view.findViewById(R.id.rating)).setRating(o.rating);
        } else {
            view.findViewById(R.id.rating).setVisibility(View.GONE);
            view.findViewById(R.id.rating_click).setVisibility(View.GONE);
        }
        // A tap asks the activity to rate only while rating is below 1, so an order that already
        // has a rating cannot be rated again from the list.
        view.findViewById(R.id.rating_click).setOnClickListener(v -> { if(o.rating < 1) ((OrderedActivity) ctx).rate(o); });
        view.setOnClickListener(v -> ((OrderedActivity) ctx).OnOrderClick(o));

        // A non-empty arr turns the row into a bundle, and multiOrder then overwrites the
        // groupText, nameText and detailText values set above.
        if (o.arr != null && !o.arr.isEmpty()) {
            multiOrder(view, o);
        } else {
            view.findViewById(R.id.expand).setVisibility(View.GONE);
            view.findViewById(R.id.lay_list).setVisibility(View.GONE);
        }


        ((ActivityBase)ctx).setFonts(view);

        return view;
    }

    /**
     * Multiplies servprice by qty and formats the result with the price_rub string. A null
     * servprice makes parseDouble throw NullPointerException and a non-numeric one throws
     * NumberFormatException; either is caught and leaves the unit price at 0, so the formatted
     * total is zero. For example, "150.5" with qty 2 gives 301.
     */
    private String getPrice(ServOrder obj) {
        // цена
        double servPriceDbl = 0;
        try {
            servPriceDbl = Double.parseDouble(obj.servprice);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return ctx.getString(R.string.price_rub, TextHandler.MoneyToStrTryTrimZ(servPriceDbl * obj.qty));
    }

    /**
     * Does the same calculation as getPrice but returns the raw number, so multiOrder can sum the
     * sub-orders and format the total once.
     */
    private double getPriceDbl(ServOrder obj) {
        // цена
        double servPriceDbl = 0;
        try {
            servPriceDbl = Double.parseDouble(obj.servprice);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return (servPriceDbl * obj.qty);
    }


    /**
     * Applies the stored state for this order's id to the inner list and arrow. With no entry or
     * Value "0" the list is gone and the arrow sits at 0°; otherwise the list is shown and the
     * arrow turns to 180°. It runs on every rebuild, so a new row matches the last toggle.
     */
    private void setListVis(View view, ServOrder obj) {
        KeyValue exObj = null;
        for (KeyValue obj1 : expanded) {
            if (obj1.Name.equals(obj.id)) {
                exObj = obj1;
                break;
            }
        }

        if (exObj == null || exObj.Value.equals("0")) {
            view.findViewById(R.id.lay_list).setVisibility(View.GONE);
            view.findViewById(R.id.expand).setRotation(0);
        } else {
            view.findViewById(R.id.lay_list).setVisibility(View.VISIBLE);
            view.findViewById(R.id.expand).setRotation(180);
        }
    }
    /**
     * Creates a closed entry on the first toggle and then flips it, so the first tap always opens
     * the list. The arrow is animated to its new angle, and setListVis then shows or hides the
     * list.
     */
    private void changeExpand(View view, ServOrder obj) {
        KeyValue exObj = null;
        for (KeyValue obj1 : expanded) {
            if (obj1.Name.equals(obj.id)) {
                exObj = obj1;
                break;
            }
        }

        if (exObj == null) {
            exObj = new KeyValue(obj.id, "0");
            expanded.add(exObj);
        }
        if (exObj.Value.equals("0")) {
            exObj.Value = "1";
            view.findViewById(R.id.expand).animate().rotation(180);
        } else {
            exObj.Value = "0";
            view.findViewById(R.id.expand).animate().rotation(0);
        }

        setListVis(view, obj);
    }

    private void multiOrder(View view, ServOrder o) {
        String multiEnd = "";
        int cnt = o.arr.size();
        // Picks the plural ending for услуг from the count. Counts from 10 to 20 keep the bare
        // form; otherwise a last digit of 1 adds а and 2 to 4 add и. So 3 gives "3 услуги", 12
        // gives "12 услуг" and 21 gives "21 услуга".
        if (cnt < 10 || cnt > 20) {
            String lastDigit = Integer.toString(cnt);
            if (lastDigit.endsWith("1")) multiEnd = "а";
            if (lastDigit.endsWith("2") || lastDigit.endsWith("3") || lastDigit.endsWith("4")) multiEnd = "и";
        }

        ((TextView) view.findViewById(R.id.groupText)).setText(cnt + " услуг" + multiEnd);  // nazvanie
        view.findViewById(R.id.nameText).setVisibility(View.GONE);     // service

        view.findViewById(R.id.detailText).setVisibility(View.VISIBLE);
        double total = 0;

        // The bundle's price is the sum of qty times price over its sub-orders, and a sub-order
        // whose price cannot be parsed adds 0.
        for (ServOrder obj : o.arr) {
            total = total + getPriceDbl(obj);
        }
        ((TextView) view.findViewById(R.id.detailText)).setText(ctx.getString(R.string.price_rub, TextHandler.MoneyToStrTryTrimZ(total)));


        view.findViewById(R.id.expand).setVisibility(View.VISIBLE);
        LinearLayout ll = view.findViewById(R.id.lay_list);
        // The inner list is cleared before it is filled, so its children are never added twice.
        ll.removeAllViews();

        for (ServOrder obj : o.arr) {
            View v1 = ((ActivityBase) ctx).getLayoutInflater().inflate(R.layout.orderitem_arr, ll, false);
            // Each sub-row uses the same hide rule as the top-level detail line.
            if ((obj.qty == 0 && ((obj.units == null || obj.units.equals(""))
                            && (obj.servprice == null || obj.servprice.equals("") || obj.servprice.equals("0"))))
                || obj.orderType.equals(OrderedActivity.ORDER_TYPE_PPR)) {
                v1.findViewById(R.id.detailText).setVisibility(View.GONE);
            } else {
                v1.findViewById(R.id.detailText).setVisibility(View.VISIBLE);
                ((TextView) v1.findViewById(R.id.detailText)).setText(obj.qty + " " + obj.units + ", " + getPrice(obj));
            }

            ((TextView) v1.findViewById(R.id.groupText)).setText(obj.subject);  // nazvanie
            ((TextView) v1.findViewById(R.id.nameText)).setText(obj.text);      // service

            ll.addView(v1);
        }

        // The stored state is applied after the children are added. The click handler captures
        // this row's view and order, so a tap toggles only this bundle.
        setListVis(view, o);
        view.findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeExpand(view, o);
            }
        });
    }



    /**
     * Sets the status label and colour from StatusVisual. A present providerStatus replaces the
     * status text but keeps the colour chosen from status. The cancel reason appears only when
     * status maps to the cancel icon and cancelReason is not null. A non-empty payStatus then
     * replaces whatever reasonText holds and is shown in the status colour.
     */
    public static void setStatus(View view, Context ctx, ServOrder o) {
        StatusVisual sv = new StatusVisual().getStatusVisual(o);
        int color_2 = sv.color_2;
        int img = sv.img;

        ((TextView) view.findViewById(R.id.statusText)).setText(o.status != null && !o.status.equals("") ? o.status : "нет статуса");
        ((TextView) view.findViewById(R.id.statusText)).setTextColor(ColorHandler.getColorByRes(ctx, color_2));
        view.findViewById(R.id.statusImg).setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.statusImg)).setImageResource(img);
        if (o.providerStatus != null && !o.providerStatus.equals("")) {
            ((TextView) view.findViewById(R.id.statusText)).setText(o.providerStatus);
        }
        if (img == R.drawable.ic_serv_stat_cans && o.cancelReason != null) {
            ((TextView) view.findViewById(R.id.reasonText)).setText("Причина отмены: " + o.cancelReason);
            view.findViewById(R.id.reasonText).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.reasonText)).setText("");
            view.findViewById(R.id.reasonText).setVisibility(View.GONE);
        }

        if (o.payStatus != null && !o.payStatus.equals("")) {
            ((TextView) view.findViewById(R.id.reasonText)).setText(o.payStatus);
            ((TextView) view.findViewById(R.id.reasonText)).setTextColor(ColorHandler.getColorByRes(ctx, color_2));
            view.findViewById(R.id.reasonText).setVisibility(View.VISIBLE);
        }
    }
}
