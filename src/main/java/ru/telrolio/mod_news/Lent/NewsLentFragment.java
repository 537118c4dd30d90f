/*
 * Hosts a horizontal banner strip. A NewsLentData layer loads the banners and a NewsLentView layer
 * draws them, and all three share the Banners list. On creation the fragment shows cached banners,
 * requests fresh ones and starts an auto-scroll loop that steps every five seconds. A tap marks
 * the banner read, opens its link and reports a statistics action. The parent's stop and restart
 * pause and resume the loop.
 */
package ru.telrolio.mod_news.Lent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.HasSatatAction;
import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.StartStopParentListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_news.R;

public class NewsLentFragment extends Fragment implements LoadDataIntf,StartStopParentListener {
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * Read and replaced by the data and view layers; its order matches the order of the banner
     * views.
     */
    ArrayList<Banner> Banners = new ArrayList<>();
    /**
     * needleaf asks the auto-scroll loop to continue; leafinproc is true while a delayed step is
     * pending, which keeps a second loop from starting.
     */
    boolean needleaf = true;
    boolean leafinproc = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.banners_lent, container, false);
        IODataLayer = new NewsLentData((ActivitySubjectArea)getActivity(),this,rootView);
        ViewLayer = new NewsLentView((ActivitySubjectArea)getActivity(),this,rootView);
        ((NewsLentData)IODataLayer).setLoad(((NewsLentView)ViewLayer).getLoad());
        // Cached banners are bound first, so the strip shows content before the server answers.
        LoadDataLocal();
        ((NewsLentData)IODataLayer).LoadDataServ();
        if (!leafinproc)
            leafTrough();
        ((ActivitySubjectArea)getActivity()).setFonts(rootView);
        return rootView;
    }

    @Override
    public void LoadDataSwipe() {
        // Clearing first makes LoadDataLocal read the cache again, since it only reads the store
        // when the list is empty.
        Banners.clear();
        LoadDataLocal();
        ((NewsLentData)IODataLayer).LoadDataServ();
    }

    void LoadDataLocal()
    {
        if (Banners.size()==0)
        {
            ArrayList<IdentityObject> list = StoreBase.GetObjectList(Banner.class,    " accountId=? ",   new String[]{LocalDataManager.accountId});
            if (list.size() > 0) {
                for (IdentityObject item : list) {
                    Banners.add((Banner) item);
                }
            }
        }
        Binding();
    }
    void Binding()
    {
        ((NewsLentView)ViewLayer).Binding();
    }
    void Click(Banner banner, View view)
    {
        banner.read = true;
        // Persists only this banner's row, matched by accountId and id, so the read mark survives
        // later refreshes.
        StoreBase.SetObject(Banner.class, banner," accountId=? and id=? ",new String[]{LocalDataManager.accountId,banner.id});
        ((NewsLentView)ViewLayer).cliked(view);
        try {
            String DLURLtmp = banner.url;
            String pushURLtmp = getString(R.string.deeplink_scheme)+"://"+getString(R.string.deeplink_host)+getString(R.string.deeplink);
            if (getActivity()!=null)
            if (DLURLtmp.startsWith(pushURLtmp)) {

                if (getActivity() instanceof MainActivityListener)
                {
                    // The activity's current intent is reused. The last path segment becomes the
                    // activity extra and each query parameter becomes its own extra: a link ending
                    // in /news?id=5 adds activity=news and id=5.
                    Intent intent = getActivity().getIntent();
                    Uri uri = Uri.parse(DLURLtmp);
                    intent.putExtra("activity", uri.getLastPathSegment());
                    for(String params : uri.getQueryParameterNames())
                        intent.putExtra(params,uri.getQueryParameter(params));
                    ((MainActivityListener) getActivity()).openPush(intent);
                }
                else {
                    // Otherwise the app's launch intent carries the link as data, and the task's
                    // activities are finished before it starts.
                    Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName()  );
                    if (intent != null) {
                        intent.setData(Uri.parse(DLURLtmp));
                        getActivity().finishAffinity();
                        startActivity(intent);
                    }
                }
            } else {
                ((ActivitySubjectArea)getActivity()).onUrlClick(DLURLtmp);
            }
        }
        catch (ActivityNotFoundException | NullPointerException e)
        {
            // Failures to open the link, including a null url, end here with a short toast.
            Toast.makeText(getActivity(),   "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
        // The statistics action is sent whether or not the link opened.
        if (getActivity() instanceof HasSatatAction)
        {
            ((HasSatatAction)getActivity()).sendStatAction(null,null, "banner", banner.url);
        }

    }

    private void leafTrough() {
        if (needleaf) {
            leafinproc = true;
            int timesplit = 5000;
            // Each step runs 5000 ms after the previous one and reschedules itself through
            // leafTrough.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View viewtmp = getView();
                    // A destroyed view ends the loop and clears leafinproc, so the loop can start
                    // again later.
                    if (viewtmp == null) {
                        leafinproc = false;
                        return;
                    }
                    HorizontalScrollView hsv = viewtmp.findViewById(R.id.scroll);
                    if (hsv.canScrollHorizontally(1))
                    {
                        ((NewsLentView) ViewLayer).scrollOne();
                    }
                    else if (hsv.canScrollHorizontally(-1))
                    {
                        // At the right end, the first banner moves to the back of the list and
                        // newElementScroll mirrors this in the view; a single banner is not
                        // rotated.
                        if (Banners.size() > 1)
                        {
                            Banners.add(Banners.get(0));
                            Banners.remove(0);
                            ((NewsLentView)ViewLayer).newElementScroll(Banners.get(Banners.size() - 1));
                        }
                    }
                    else
                    {
                        // Content that fits without scrolling stops the loop.
                        needleaf = false;
                    }
                    leafTrough();
                }
            },timesplit);
        }
        else leafinproc = false;
    }

    @Override
    public void onParentRestart() {
        // A step that is still pending keeps the existing loop going instead of starting another.
        needleaf = true;
        if (!leafinproc)
            leafTrough();
    }

    @Override
    public void onParentStop() {
        // A pending step still runs once; its following leafTrough call then sees needleaf false
        // and clears leafinproc.
        needleaf = false;
    }
}
