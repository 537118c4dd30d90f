/*
 * Turns a list of Request objects into list rows, each showing the creation date, number, topic,
 * text, attachment count and whether an answer exists. The adapter reads the list object it was
 * given on every call, so changes to that same list are reflected in count and items. The Context
 * is cast both to RequestActivity, to resolve topic names, and to ActivityBase, to apply fonts, so
 * it must be a RequestActivity.
 */
package ru.telrolio.mod_request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RequestAdapter extends BaseAdapter {
    protected Context ctx;
    protected LayoutInflater lInflater;
    protected ArrayList<Request> RequestArray;

    public RequestAdapter(Context context, ArrayList<Request> Requests) {
        this.ctx = context;
        this.RequestArray = Requests;
        this.lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return RequestArray.size();
    }

    @Override
    public Object getItem(int position) {
        return RequestArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids change when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row; convertView is not reused.
            View view = lInflater.inflate(R.layout.request_item, parent, false);

            Request p = (Request) getItem(position);

            // Any failure, such as a null createdDate, is swallowed and the date field keeps its
            // layout default; the pattern gives a two-digit day and month and a four-digit year
            // separated by dots.
            try {
                DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                String dateformat = formatter.format(p.createdDate);
                ((TextView) view.findViewById(R.id.txt_date)).setText(dateformat);
            } catch (Exception ex) {
            }

            // A null id drops the number suffix from the label.
            if(p.id != null)
                ((TextView) view.findViewById(R.id.txt_number)).setText("Обращение №" + p.id);
            else
                ((TextView) view.findViewById(R.id.txt_number)).setText("Обращение");

            // An empty or null topic falls back to the type name for externalTopicId; e.g. topic
            // "" with externalTopicId "7" and a type whose externalId is "7" shows that type's
            // ViewName, and with no such type the field is blank.
            if (p.topic == null || p.topic.isEmpty())
                ((TextView) view.findViewById(R.id.txt_type)).setText(((RequestActivity) ctx).getTopicNameForId(p.externalTopicId));
            else
                ((TextView) view.findViewById(R.id.txt_type)).setText(p.topic);

            ((TextView) view.findViewById(R.id.txt_text)).setText((p.text));

            // A positive count shows the blue icon and the count, e.g. files = 3 puts (3) in the
            // label; zero or less shows the gray icon and the no-files label.
            if (p.files > 0) {
                ((ImageView) view.findViewById(R.id.img_attach)).setImageResource(R.drawable.ic_attach);
                ((TextView) view.findViewById(R.id.txt_attach)).setText("Прикрепленные файлы (" + (p.files) + ")");
                ((TextView) view.findViewById(R.id.txt_attach)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.blue));
            } else {
                ((ImageView) view.findViewById(R.id.img_attach)).setImageResource(R.drawable.ic_attach_gray);
                ((TextView) view.findViewById(R.id.txt_attach)).setText("Файлов нет");
                ((TextView) view.findViewById(R.id.txt_attach)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.gray));
            }

            // For a null or empty answer the marker is GONE rather than just hidden, so it takes
            // no space in the row.
            if(p.answer != null && !p.answer.equals(""))
                view.findViewById(R.id.txt_answer).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.txt_answer).setVisibility(View.GONE);

            ((ActivityBase)ctx).setFonts(view);
            return view;
    }
}
