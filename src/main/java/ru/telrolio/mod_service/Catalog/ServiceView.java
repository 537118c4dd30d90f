/*
 * Builds and refreshes the catalog screen for a ServiceFragment: the action bar in top-level or
 * group mode, the search box, swipe refresh, the orders and basket buttons, a list of services and
 * a grid of groups. Binding wires the widgets once, while updateServs rebuilds the list from
 * VisItems and the grid from VisGroups. MainTop and ParentTop swap the action bar content and
 * clear or set backBtn, which backBtnClick uses to act on a back press. Every callback casts frag
 * to ServiceFragment, so the fragment given to the constructor has to be one.
 */
package ru.telrolio.mod_service.Catalog;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Handlers.DownloadImageTask;
import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServiceGroup;
import ru.telrolio.mod_service.ServiceItem;

public class ServiceView extends BaseViewLayerFragment {
    /**
     * Number of columns in the group grid; updateServs also divides the available width by it, so
     * it must not be zero.
     */
    protected int gridClmnCnt = 3;// grid layout
    /**
     * When false, the supplier line of each service row is hidden with GONE, so it takes no space.
     */
    protected boolean showContName = true;

    /**
     * Non-null only while a group is open: ParentTop sets it and MainTop clears it, and
     * backBtnClick relies on that to decide whether it handles a back press.
     */
    ImageView backBtn = null;

    /**
     * Number of delayed search callbacks still pending; a search runs only when this falls back to
     * zero.
     */
    int findcnt = 0;
    /**
     * Converted to pixels through ctx.toPixels for every grid cell.
     */
    protected int gridCellH = 150;//dp высота ячейки групп


    protected ServiceView(ActivitySubjectArea contx, Fragment fragment, View LayersView) {
        super(contx, fragment, LayersView);
    }

    /**
     * Sets up the top-level action bar: a disabled empty placeholder as wide as a menu button on
     * the left and the message layout on the right, whose btn_mes calls ppr. It returns early when
     * frag is no longer among the activity's fragments, so a late call leaves the bar alone.
     */
    void MainTop() {
        if (!ctx.getSupportFragmentManager().getFragments().contains(frag))
            return;

        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_left);
        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_right);

        View btn_plh = new View(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ctx.getResources()
                .getDimensionPixelSize(R.dimen.menu_button_width), LinearLayout.LayoutParams.MATCH_PARENT);
        btn_plh.setLayoutParams(lp);
        btn_plh.setEnabled(false);
        ctx.ViewLayer.setActionBarBtnView(btn_plh, R.id.lay_left);
        ctx.ViewLayer.SetTitle("Заказать");
        View v = ctx.getLayoutInflater().inflate(R.layout.message, null, false);
        ctx.ViewLayer.setActionBarBtnView(v, 0, R.id.lay_right);

        // The width is set only after setActionBarBtnView, because a view inflated with a null
        // root has no layout params until it is added to a parent.
        v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        v.findViewById(R.id.btn_mes).setOnClickListener(v1 -> ((ServiceFragment) frag).ppr());
        ctx.setFonts(v);

        backBtn = null;
    }

    /**
     * Shows the group name as the title and a back arrow that opens item.parent through setParent,
     * leaving the right side empty.
     */
    void ParentTop(ServiceGroup item) {
        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_left);
        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_right);

        ctx.ViewLayer.SetTitle(item.name);

        backBtn = new ImageView(ctx);
        backBtn.setImageResource(R.drawable.ic_arrow_l);
        backBtn.setOnClickListener((view -> ((ServiceFragment) frag).setParent(item.parent)));
        ctx.ViewLayer.setActionBarBtnView(backBtn, 20, R.id.lay_left);
    }

    /**
     * Returns true after firing the back arrow's click, which moves up one level, while a group is
     * open; at the top level it returns false so the caller can handle back itself.
     */
    boolean backBtnClick() {
        if (backBtn == null)
            return false;
        else {
            backBtn.callOnClick();
            return true;
        }
    }

    /**
     * Listeners are added rather than replaced, so calling this more than once on the same view
     * would stack text watchers.
     */
    void Binding() {
        // описание биндинга
        EditText edtFind = (EditText) MainView.findViewById(R.id.findText);
        edtFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    MainView.findViewById(R.id.findTextClear).setVisibility(View.VISIBLE);
                else
                    MainView.findViewById(R.id.findTextClear).setVisibility(View.INVISIBLE);
                // поиск запускаем после паузы за последним символом
                findcnt++;
                // Each keystroke increments findcnt and posts a decrement 500 ms later, so only
                // the callback that brings it back to zero calls find. Example: two keys 200 ms
                // apart; the first callback at 500 ms sees 1 and does nothing, the second at 700
                // ms sees 0 and searches.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> {
                            findcnt--;
                            if (findcnt == 0) {
                                ((ServiceFragment) frag).find(s.toString());
                            }
                        }
                        , 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Emptying the field triggers the watcher above, which hides the clear button and runs a
        // search with empty text after the pause.
        MainView.findViewById(R.id.findTextClear).setOnClickListener(view -> edtFind.setText(""));

        SwipeRefreshLayout sv = (SwipeRefreshLayout) MainView.findViewById(R.id.swipe);
        sv.setOnRefreshListener(new RefreshSwipeListener(frag, sv));

        MainView.findViewById(R.id.btn_orders).setOnClickListener(v12 -> ((ServiceFragment) frag).myOrders());

        MainView.findViewById(R.id.btn_basket).setOnClickListener(v -> ((ServiceFragment) frag).basket());

        GridLayout gr = (GridLayout) MainView.findViewById(R.id.lay_grid);
        // updateServs computes the cell widths from the same field, so the two stay in step.
        gr.setColumnCount(gridClmnCnt);
    }

    View getLoad() {
        return MainView.findViewById(R.id.load);
    }

    /**
     * When MainView has not been laid out yet its width is 0, so the method reposts itself every
     * 100 ms until the width is known, because the grid cell widths depend on it. Each pass
     * removes all rows and cells first, so repeated calls do not duplicate them.
     */
    void updateServs() {
        if (MainView.getWidth() == 0) {// еще не инициализирован, ширина пока неизвестна
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> updateServs()
                    , 100);// повтор через 100 мсек
            return;
        }

        View result;

        LinearLayout rs = (LinearLayout) MainView.findViewById(R.id.list_serv);

        rs.removeAllViews();

        for (final ServiceItem item : ((ServiceFragment) frag).VisItems) {

            // Own services get a row with name and unit, a price and a checkbox whose change sets
            // IsChecked and reports the item to ServChecked.
            if (!item.isContractorsService) {// свой сервис
                result = ctx.getLayoutInflater().inflate(R.layout.serv_item, null, false);

                ((TextView) result.findViewById(R.id.nameText)).setText(item.name + ", " + item.unit);

                ((TextView) result.findViewById(R.id.priceText)).setText(ctx.getString(R.string.price_rub, item.price));
                // A price of "-1" replaces the formatted price with the "дог." label.
                if (item.price.equals("-1"))
                    ((TextView) result.findViewById(R.id.priceText)).setText("дог.");

                ((CheckBox) result.findViewById(R.id.chkServ)).setChecked(item.IsChecked);
                ((CheckBox) result.findViewById(R.id.chkServ)).setOnCheckedChangeListener(
                        (compoundButton, b) -> {
                            item.IsChecked = b;
                            ((ServiceFragment) frag).ServChecked(item);
                        });

                // Toggling the checkbox fires its change listener, so tapping anywhere on the row
                // has the same effect as tapping the box.
                result.setOnClickListener(view -> {
                    ((CheckBox) view.findViewById(R.id.chkServ)).toggle();
                    ((CheckBox) view.findViewById(R.id.chkServ)).callOnClick();
                });

            } else {// сервис поставщика
                // Supplier services get a row with name, description and an optional icon, and a
                // tap opens them through openWebService instead of checking them.
                result = ctx.getLayoutInflater().inflate(R.layout.serv_item_cont, null, false);

                ((TextView) result.findViewById(R.id.nameText)).setText(item.name);

                ((TextView) result.findViewById(R.id.descrText)).setText(item.about);

                if (item.iconUrl != null && !item.iconUrl.equals("")) {
                    result.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                    // getImageLocal is called first, then a DownloadImageTask is started for the
                    // same URL on the same view; without a URL the icon is INVISIBLE, so it still
                    // keeps its space.
                    DownloadImageTask.getImageLocal((ImageView) result.findViewById(R.id.icon), ctx.getResources(), item.iconUrl, ctx);
                    new DownloadImageTask((ImageView) result.findViewById(R.id.icon), ctx.getResources(), ctx).execute(item.iconUrl);
                }else
                    result.findViewById(R.id.icon).setVisibility(View.INVISIBLE);

                result.setOnClickListener(view -> ((ServiceFragment) frag).openWebService(item));
            }

            if (showContName)
                result.findViewById(R.id.makerText).setVisibility(View.VISIBLE);
            else
                result.findViewById(R.id.makerText).setVisibility(View.GONE);

            ((TextView) result.findViewById(R.id.makerText)).setText("Поставщик: " + item.cont_name);

            // Order count and rating appear only when cnt is non-empty and not "0"; the star is
            // then hidden on its own when rate_avg is empty, so a count of "5" with no rating
            // shows the count and no star.
            if (item.cnt != null && !item.cnt.equals("") && !item.cnt.equals("0")) {
                result.findViewById(R.id.cntText).setVisibility(View.VISIBLE);
                result.findViewById(R.id.rateText).setVisibility(View.VISIBLE);
                result.findViewById(R.id.rateImg).setVisibility(View.VISIBLE);

                ((TextView) result.findViewById(R.id.cntText)).setText("Заказов: " + item.cnt);
                ((TextView) result.findViewById(R.id.rateText)).setText(item.rate_avg);

                if (item.rate_avg == null || item.rate_avg.equals(""))
                    result.findViewById(R.id.rateImg).setVisibility(View.GONE);
            } else {
                result.findViewById(R.id.cntText).setVisibility(View.GONE);
                result.findViewById(R.id.rateText).setVisibility(View.GONE);
                result.findViewById(R.id.rateImg).setVisibility(View.GONE);
            }

            ctx.setFonts(result);

            rs.addView(result);
        }


        // обновим группы в GRID
        View vGroup;
        Button b;
        ImageView iv;//icon
        TextView txt;
        GridLayout gr = (GridLayout) MainView.findViewById(R.id.lay_grid);
        gr.removeAllViews();

        for (final ServiceGroup group : ((ServiceFragment) frag).VisGroups) {

            vGroup = ctx.getLayoutInflater().inflate(R.layout.group, null, false);
            b = (Button) vGroup.findViewById(R.id.btn);
            txt = ((TextView) vGroup.findViewById(R.id.txt));
            txt.setText(group.name);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group with a non-empty openLink opens as a web page; otherwise setParent
                    // drills into it by uuid.
                    if (group.openLink != null && !group.openLink.equals("")) {
                        ((ServiceFragment) frag).openWebGroup(group);
                    } else
                        ((ServiceFragment) frag).setParent(group.uuid);
                }
            });

            iv = (ImageView) vGroup.findViewById(R.id.img);

            // The URL wins over the base64 icon, and the literal text "null" counts as absent just
            // like null or empty; with neither, the layout's own image stays.
            if (group.iconUrl != null && !group.iconUrl.equals("") && !group.iconUrl.equals("null")) {
                ImageView finalIv = iv;
                DownloadImageTask.getImageLocal(finalIv, ctx.getResources(), group.iconUrl, ctx);
                new DownloadImageTask(finalIv, ctx.getResources(), ctx).execute(group.iconUrl);
            } else if (group.iconB64 != null && !group.iconB64.equals("") && !group.iconB64.equals("null")) {
                iv.setImageBitmap(BitmapHandler.StringToBitMap(group.iconB64));
            }

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.height = ctx.toPixels(gridCellH);
            // Cell width is MainView's width minus 30 dp, split across the columns with integer
            // division. Example: width 1080 px, toPixels(30) giving 90, three columns: (1080 - 90)
            // / 3 = 330 px per cell.
            lp.width = (MainView.getWidth() - ctx.toPixels(30.0F)) / gridClmnCnt;

            ctx.setFonts(vGroup);

            gr.addView(vGroup, lp);
        }
    }

    /**
     * Shows the basket button with the count when cnt is above zero; zero or a negative count
     * hides it with GONE.
     */
    void updateBasket(int cnt) {
        if (cnt > 0) {
            MainView.findViewById(R.id.btn_basket).setVisibility(View.VISIBLE);
            ((TextView) MainView.findViewById(R.id.btn_basket_txt)).setText(Integer.toString(cnt));
        } else {
            MainView.findViewById(R.id.btn_basket).setVisibility(View.GONE);
        }
    }
}
