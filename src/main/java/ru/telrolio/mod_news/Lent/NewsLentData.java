/*
 * Fetches the current account's banners from news/getBanners and merges them into the fragment's
 * Banners list. Known ids reuse the existing objects. Relative image paths are made absolute. The
 * merged list then replaces the old one, is saved to StoreBase and is rebound to the view.
 */
package ru.telrolio.mod_news.Lent;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_news.R;

public class NewsLentData extends BaseIODataLayerFragment {

    public NewsLentData(ActivitySubjectArea baseactivity, Fragment baseFragment, View mainview) {
        super(baseactivity, baseFragment, mainview);
    }
    View load;
    /**
     * Holds the view passed to the request as ViewDialog; NewsLentFragment sets it from the view
     * layer before the first LoadDataServ.
     */
    void setLoad(View v)
    {
        load = v;
    }
    void LoadDataServ()
    {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId);
        ArgumentProc MyProc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonData, Context context, int code, String msgText, String ext) {
                // A null response, or one without a banners key, leaves the current list and view
                // unchanged.
                if (jsonData==null) return;
                if (!jsonData.has("banners"))return;
                try
                {
                    JSONArray banners = jsonData.getJSONArray("banners");
                    ArrayList<Banner> banners_out = new ArrayList<>();
                    // JSONObject used as a map from banner id to its index in the current list;
                    // with duplicate ids the later index wins.
                    JSONObject bid_idx = new JSONObject();
                    for (int i=0; i<((NewsLentFragment)frag).Banners.size(); i++)
                    {
                        bid_idx.put(((NewsLentFragment)frag).Banners.get(i).id,i);
                    }
                    for (int i=0; i<banners.length();i++)
                    {
                        Banner item = new Banner();
                        JSONObject bannerItem = banners.getJSONObject(i);
                        // A known id reuses the existing object, so its read flag is kept.
                        // Example: a read banner b7 at index 2 stays read when the server returns
                        // b7 again, while a new id starts unread.
                        if (bid_idx.has(bannerItem.optString("id","") ))
                        {
                            item = ((NewsLentFragment)frag).Banners.get(bid_idx.optInt(bannerItem.optString("id",""),0));
                        }
                        item.accountId = LocalDataManager.accountId;
                        item.id = bannerItem.optString("id","");
                        item.imagePath = bannerItem.optString("imagePath","");
                        item.isEnabled = bannerItem.optBoolean("isEnabled",true);
                        item.name=bannerItem.optString("name","");
                        item.url=bannerItem.optString("url","");
                        // Prefixes the serverurl resource only to relative paths; empty paths, the
                        // literal "null" and paths starting with http are left as they are.
                        if(!(item.imagePath.equals("")) && !item.imagePath.equals("null") && !(item.imagePath.startsWith("http")))
                            item.imagePath = ctx.getString(R.string.serverurl)+item.imagePath;
                        banners_out.add(item);
                    }
                    ((NewsLentFragment)frag).Banners.clear();
                    ((NewsLentFragment)frag).Banners.addAll(banners_out);
                    // Saves the merged list for this accountId asynchronously; the view is then
                    // rebuilt from it.
                    StoreBase.SetListAsync(Banner.class, ((NewsLentFragment)frag).Banners," accountId=? ",new String[]{LocalDataManager.accountId});
                    ((NewsLentFragment)frag).Binding();
                }
                catch (JSONException e)
                {
                    ((NewsLentFragment)frag).Banners.clear();
                    ((NewsLentFragment)frag).Binding();
                    // A malformed response leaves an empty, rebound list, which the view hides.
                    e.printStackTrace();
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = load;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"news/getBanners", MyProc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
