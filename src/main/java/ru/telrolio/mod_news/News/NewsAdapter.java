/*
 * Shows each news item as a list row, filling the title, notice, organisation, date and an icon
 * from a NewsItem. Rows come from the list the caller passes in, which NewsView supplies as the
 * fragment's filtered NewsItemsVis, so changes to that list appear after notifyDataSetChanged.
 * Each row also calls back into the owning NewsFragment: it asks whether the item has an unread
 * notification, opens the item on click, and asks for the next page when the last row is built.
 * Both the fragment and the context are cast to concrete types, so this adapter only works inside
 * a NewsFragment hosted by an ActivityBase.
 */
package ru.telrolio.mod_news.News;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.mod_news.NewsItem;
import ru.telrolio.mod_news.R;

public class NewsAdapter extends BaseAdapter {
    protected Context ctx;
    protected LayoutInflater lInflater;
    /**
     * The same list instance the caller owns; the adapter never copies it, so the caller's
     * in-place edits drive what is shown.
     */
    protected ArrayList<NewsItem> NewsItems;
    protected Fragment frag;

    public NewsAdapter(android.content.Context ctx, ArrayList<NewsItem> NewsItems, Fragment frag) {
        this.ctx = ctx;
        this.frag = frag;
        this.NewsItems = NewsItems;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return NewsItems.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return NewsItems.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across reloads or filter changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View view = lInflater.inflate(R.layout.newsitem, parent, false);

        final NewsItem item = (NewsItem)getItem(position);
        // заполняем View в пункте списка данными новости
        ((TextView) view.findViewById(R.id.txt_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.txt_notice)).setText(item.notice);
        ((TextView) view.findViewById(R.id.txt_uk)).setText(item.org);
        // Day, short month name and two-digit year in the device locale; a row whose publishDate
        // is null keeps the layout's default date text.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        if(item.publishDate != null){
                ((TextView) view.findViewById(R.id.txt_dt)).setText(format.format(item.publishDate));
        }
        // A green icon marks an item that has an unread news notification in the fragment's
        // NotifArr.
        if(((NewsFragment)frag).newNews(item)){
            ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.ic_newsitem_green);
        } else {
            ((ImageView) view.findViewById(R.id.img)).setImageResource(R.drawable.ic_newsitem);
        }
        // With no notice, the HTML body is shown as the preview instead, and the image getter
        // makes every embedded image render as ic_empty.
        if(item.notice.equals("")){
            Html.ImageGetter imgGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    Drawable drawable = ctx.getDrawable(R.drawable.ic_empty);
                    return drawable;
                }
            };
            try {
                // текст до 210 символов показывается целиком, длиннее - обрезается до 200
                int l = 200;
                // Worked example: a 250-character body keeps characters 0 to 199 plus "…"; a
                // 205-character body is shown whole with no ellipsis.
                if(item.htmlText.length() <= 210) { l = item.htmlText.length(); }
                    ((TextView) view.findViewById(R.id.txt_notice)).setText(Html.fromHtml(item.htmlText.substring(0, l) + (item.htmlText.length() > 210 ? "…" : ""),imgGetter,null));
            } catch (Exception e) {
            }
        } else {
            // Same cut as for HTML: a 215-character notice shows its first 200 characters plus
            // "…", while a 210-character notice is shown whole.
            int l = 200;
            if(item.notice.length() <= 210) {
                l = item.notice.length();
            }
            ((TextView)view.findViewById(R.id.txt_notice)).setText(item.notice.substring(0, l) + (item.notice.length() > 210 ? "…" : ""));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (frag instanceof NewsFragment) {
                    ((NewsFragment)frag).onOpenNews(item);
                }


            }
        });
        // Building the last row triggers the next page load, and this row's load view is passed in
        // to act as the progress indicator for that request.
        if(position == NewsItems.size()-1){
            ((NewsFragment)frag).LoadUp(view.findViewById(R.id.load));
        }
        ((ActivityBase)ctx).setFonts(view);
        return view;
    }




}
