/*
 * Fetches news from the server's news API and turns each JSON entry into a NewsItem on the owning
 * NewsFragment's NewsItems list. getNews starts over from offset zero and replaces the list,
 * LoadUp appends the next page, and LoadOneNews fetches a single item by id for a push. After a
 * page is applied, the whole list is saved to the local store for the current account and the
 * fragment is refreshed. skip_count is the shared paging offset: getNewsItem raises it for every
 * item it keeps, getNews resets it, and LoadUp sets it to Integer.MAX_VALUE once the feed is
 * exhausted.
 */
package ru.telrolio.mod_news.News;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_news.NewsItem;
import ru.telrolio.mod_news.R;

public class NewsData extends BaseIODataLayerFragment {

    /**
     * Count of kept items (show true) since the last getNews, sent as the request offset;
     * Integer.MAX_VALUE is the end-of-feed marker.
     */
    int skip_count = 0;
    /**
     * Progress view for full reloads, set by the fragment through setLoad before its first getNews
     * call.
     */
    View load;


    public NewsData(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        super(ctx, frag, MainView);
    }

    void setLoad(View load){
        this.load = load;
    }

    void getNews(){
        // Resetting here requests the first page and also turns paging back on after LoadUp hit
        // the end marker.
        skip_count= 0;
        JsonStore jsonStore = new JsonStore(ctx);
        jsonStore.SetParams("account_id", LocalDataManager.accountId);
        jsonStore.AddIntParam("skip_count", Integer.toString(skip_count));
        ArgumentProc process = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jData, Context ctx, int OpResult, String OpResultMessage, String Error) {
                // A null response or one without a "news" key empties the list. The list is
                // otherwise cleared only after the array is read, so a JSON error keeps the old
                // items.
                if (jData != null && jData.has("news")) {
                    try {

                        JSONArray newsArray = jData.getJSONArray("news");

                        ((NewsFragment)frag).NewsItems.clear();
                        for (int index = 0; index < newsArray.length(); ++index) {
                            NewsItem item = new NewsItem();
                            JSONObject newsJson = newsArray.getJSONObject(index);
                            getNewsItem(item, newsJson);
                        }

                        // Saves the current list for this account using the accountId filter; the
                        // save runs asynchronously and does not block the Refresh call that
                        // follows.
                        StoreBase.SetListAsync(NewsItem.class, ((NewsFragment)frag).NewsItems, " accountId=? ", new String[]{LocalDataManager.accountId});
                        ((NewsFragment)frag).Refresh();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ((NewsFragment)frag).NewsItems.clear();
                    ((NewsFragment)frag).Refresh();
                }
            }
        };
        jsonStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonStore.ViewDialog = load;

        jsonStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "news/getNews", process, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }


    /**
     * Returns null when the key is missing, JSON null, empty, the zero placeholder, or unparsable.
     * Otherwise it reads a leading yyyy-MM-dd, and parse ignores any trailing text such as a time
     * part.
     */
    Date getDate(JSONObject json, String name){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            if (!json.isNull(name)) {
                if(!json.optString(name).equals("")) {
                    if(!json.optString(name).equals("0000-00-00")) {
                        date =  format.parse(json.optString(name));
                    }
                }
            }
        } catch (ParseException e) {
        }
        return date;
    }

    void LoadUp(View loadCircle ){
        // Once an empty page has been seen, no more requests go out.
        if(skip_count == Integer.MAX_VALUE){
            return;
        }
        JsonStore jsonStore = new JsonStore(ctx);
        jsonStore.SetParams("account_id", LocalDataManager.accountId);
        // Worked example: after a first page with 10 visible and 2 hidden items, skip_count is 10,
        // so this request asks to skip 10.
        jsonStore.AddIntParam("skip_count", Integer.toString(skip_count));
        ArgumentProc process = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jData, Context ctx, int OpResult, String OpResultMessage, String Error) {
                // A response without "news" changes nothing here, unlike in getNews, so the loaded
                // list and the offset survive a failed page.
                if (jData != null && jData.has("news")) {
                    try {

                        JSONArray newsArray = jData.getJSONArray("news");
                        // An empty page ends the feed, and paging then stays off until getNews
                        // resets skip_count. A page whose first id is already listed counts as a
                        // repeat and is skipped. It also stops duplicates when the last row
                        // triggers several requests for the same offset.
                        if(newsArray.length() > 0 && !alreadyHas(newsArray)) {
                            for (int index = 0; index < newsArray.length(); ++index) {
                                NewsItem item = new NewsItem();
                                JSONObject newsJson = newsArray.getJSONObject(index);
                                getNewsItem(item, newsJson);
                            }

                            StoreBase.SetListAsync(NewsItem.class, ((NewsFragment) frag).NewsItems, " accountId=? ", new String[]{LocalDataManager.accountId});
                            ((NewsFragment) frag).Refresh();
                        } else if (newsArray.length() == 0) {
                            skip_count = Integer.MAX_VALUE;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        jsonStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonStore.ViewDialog = loadCircle;
        jsonStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "news/getNews", process, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Checks only the first entry of the page against every loaded item. A page [a, b] counts as
     * seen when a is already listed, whether or not b is. A JSON error yields false.
     */
    boolean alreadyHas(JSONArray arr){
        try {
            if (arr.length() > 0) {
                for (NewsItem item : ((NewsFragment) frag).NewsItems) {
                    if (arr.getJSONObject(0).optString("id").equals(item.id)) {
                        return true;
                    }
                }
            }
        }catch (JSONException e){ }
        return false;
    }


    /**
     * Items with show false are parsed but neither listed nor counted, so they do not advance the
     * offset.
     */
    void getNewsItem(NewsItem item, JSONObject newsJson){
        parseNewsItem(item, newsJson);

        if (item.show) {
            ((NewsFragment)frag).NewsItems.add(item);
            ++skip_count;
        }

    }

    /** Fills the item from its JSON without adding it to the list. */
    void parseNewsItem(NewsItem item, JSONObject newsJson){

        // Stamped so the per-account " accountId=? " store queries find this item.
        item.accountId = LocalDataManager.accountId;

        item.actualTo = getDate(newsJson,"actualTo");
        item.created = getDate(newsJson, "created");
        item.publishDate = getDate(newsJson,"publishDate");
        item.updated = getDate(newsJson, "updated");
        // When there is no publish date, the creation date is used for display and for opening.
        if(item.publishDate == null){
            item.publishDate = item.created;
        }

        // Only a numeric 1 sets a flag. show defaults to 1, so an entry without "show" is kept,
        // while important and topPost default to off.
        item.important = newsJson.optInt("important", 0) == 1;
        item.show = newsJson.optInt("show", 1) == 1;
        item.topPost = newsJson.optInt("topPost", 0) == 1;

        item.houseId = newsJson.optString("houseId");
        item.htmlText = newsJson.optString("htmlText");
        item.id = newsJson.optString("id");
        item.notice = newsJson.optString("notice");

        item.title = newsJson.optString("title");
        item.url = newsJson.optString("url", "");
        // A relative path gets the serverurl resource as prefix. Empty, the literal "null" and
        // anything starting with "http" (https included) are left as they are.
        if (!item.url.isEmpty() && !item.url.equals("null") && !item.url.startsWith("http"))
            item.url = ctx.getString(R.string.serverurl) + item.url;

        // Taken from the fragment, so it is null until setOrgName has run.
        item.org = ((NewsFragment) frag).orgName;
    }
    /**
     * Fetches one news item by id, for a push that refers to an item not yet in the list. The
     * whole response is parsed as the item and opened; the list and its paging offset stay as
     * they are.
     */
    void LoadOneNews(String id) {
        JsonStore jsonStore = new JsonStore(ctx);
        jsonStore.SetParams("accountId", LocalDataManager.accountId, "newsId", id);
        jsonStore.AddIntParam("skip_count", Integer.toString(skip_count));
        ArgumentProc process = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jData, Context ctx, int OpResult, String OpResultMessage, String Error) {
                // Any non-null response is treated as the item itself, not as a wrapper with a
                // "news" array.
                if (jData != null) {
                    NewsItem item = new NewsItem();
                    parseNewsItem(item, jData);
                    ((NewsFragment) frag).onOpenNews(item);
                }
            }
        };
        jsonStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        // No ViewDialog is set, so this request has no progress view of its own.
        jsonStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "news/getNewsById", process, JsonStore.RequestMethod.POST, "none", true);
    }
}
