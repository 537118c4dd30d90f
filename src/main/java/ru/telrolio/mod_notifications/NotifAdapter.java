/*
 * Adapter over a list of Notification objects held by reference, so later changes the caller makes
 * to that list show on the next redraw. Each row shows the date, title, message, a type label and
 * an unread dot. The title color comes first from the type and may then be replaced by a per-item
 * color for the current day or night mode. Drawing rows also reports unread items to NotifFragment
 * as they scroll past, and a tap opens the item there.
 */
package ru.telrolio.mod_notifications;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class NotifAdapter extends BaseAdapter {
    protected Context ctx;
    protected LayoutInflater lInflater;
    protected Fragment frag;

    /**
     * This is the same list object the caller passed in; nothing is copied, so getCount and
     * getItem follow its current contents.
     */
    protected ArrayList<Notification> notificationArrayList;

    public NotifAdapter(Context context, ArrayList<Notification> listNotif, Fragment _frag) {
        this.ctx = context;

        this.frag = _frag;
        notificationArrayList = listNotif;

        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return notificationArrayList.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return notificationArrayList.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = lInflater.inflate(R.layout.notifitem, parent, false);

        final Notification p = (Notification) getItem(position);

        // The pattern gives day.month.year with 24-hour, zero-padded hours and minutes; a null dt
        // is shown as an empty string.
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        ((TextView)view.findViewById(R.id.txt_dt)).setText(p.dt != null ? format.format(p.dt) : "");
        ((TextView)view.findViewById(R.id.txt_title)).setText(p.title);
        ((TextView)view.findViewById(R.id.txt_message)).setText(p.message);

        // The dot is visible only for unread items.
        if(p.read)
        {
            view.findViewById(R.id.img_point).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.img_point).setVisibility(View.VISIBLE);
        }
        // The type picks the label and the default title color, and claims, orders and
        // pushStatusOrders share one label. An unknown type goes to the last branch, which shows
        // the raw type itself, so an empty type gives an empty label and a black title.
        switch (p.type)
        {
            case "default":
                ((TextView)view.findViewById(R.id.txt_type)).setText("");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
                break;
            case "claims":
            case "orders":
            case "pushStatusOrders":
                ((TextView)view.findViewById(R.id.txt_type)).setText("Заявки");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.orange));
                break;
            case "charges":
                ((TextView)view.findViewById(R.id.txt_type)).setText("Начисления");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.red));
                break;
            case "pay":
                ((TextView)view.findViewById(R.id.txt_type)).setText("Задолженность");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.green));
                break;
            case "registers":
                ((TextView)view.findViewById(R.id.txt_type)).setText("Счетчики");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.green));
                break;
            case "news":
                ((TextView)view.findViewById(R.id.txt_type)).setText("Новости");
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.blue));
                break;
            default:
                ((TextView)view.findViewById(R.id.txt_type)).setText(p.type);
                ((TextView)view.findViewById(R.id.txt_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
                break;
        }

        // Masking uiMode keeps only the night bits, so the switch below sees one of the three
        // night constants.
        int currentNightMode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // This runs after the type switch, so a non-empty server color for the current mode
        // replaces the type color; an undefined mode uses the light value. Color.parseColor throws
        // on a string it cannot read.
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                if(p.lightTheme != null && !p.lightTheme.isEmpty()) {
                    ((TextView) view.findViewById(R.id.txt_title)).setTextColor(Color.parseColor(p.lightTheme));
                }
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                if(p.darkTheme != null && !p.darkTheme.isEmpty()) {
                    ((TextView) view.findViewById(R.id.txt_title)).setTextColor(Color.parseColor(p.darkTheme));
                }
                break;
        }

        // A tap reaches onOpenNotif only when the fragment is a NotifFragment.
        view.setOnClickListener(v -> {
            if(frag instanceof NotifFragment) {
                ((NotifFragment) frag).onOpenNotif(p);
            }
        });

        // The row above is reported as checked once the next row is drawn, meaning the user has
        // scrolled past it. For example, drawing row 3 reports row 2 if it is unread.
        if(position > 0)
        {
            Notification check = (Notification) getItem(position - 1);
            if (!check.read)
            {
                ((NotifFragment)frag).checkNotif(check);
            }
        }

        // The last row has no row below it to trigger the report, so it reports itself when drawn.
        if(position == notificationArrayList.size() - 1 && !p.read)
        {
            ((NotifFragment)frag).checkNotif(p);
        }

        ((ActivityBase)ctx).setFonts(view);

        return view;
    }
}
