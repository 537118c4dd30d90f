/*
 * Drives the main screen: a custom action bar with the account number, address and a notification
 * bell; a panel showing balance, debt and last charges; a collapsible actions area; and a frame at
 * the bottom whose fragment can be swapped. contentView and actionbar_accs are shared by all of
 * these, and setActionTop must run before setAccountTop, refreshBell or the address trimming can
 * find the bar. The actions area animates between two heights that setScrollMeasures computes from
 * the laid-out panel, and vertical drags on scroll_actions pick which one. setActionScroll should
 * run before setActionFragment, so that the spacer it adds stays the last child of lay_actions.
 * Fragments for both areas are created by reflection from class names, and the blocking dialogs
 * send the user to other modules the same way.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.DelayHandler;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class MainView extends BaseViewLayer {
    /**
     * Inflated by setActionTop and null until then; setAccountTop, the afterPaint callback and
     * getAccsLoad check it for null before use.
     */
    View actionbar_accs;
    ImageView img_bell;

    AlertDialog confirmPhoneDlg;

    //instruments
    int scrollBottomH, scrollTopH;

    Boolean isChargesNotEmpty = false; //true - не отключена кнопка кнопка начисления

    /**
     * The fallback of 25 is replaced in the constructor by the activity's status bar height, which
     * is added to toPixels(60) for several top margins.
     */
    int statusBarHeight = 25;

    /**
     * Retry budget for afterPaint; setAccount resets it to 10, so each account shown gets a fresh
     * set of trimming passes.
     */
    int afterPaintRec = 10;

    //для колиброваки высоты
    int h_cnt = 10;

    //  хранилище текущего фрагмента
    private Fragment bottomFrag = null;
    /**
     * Set by initBottomFragment, so the click-absorbing listener is attached only on the first
     * setBottomFragment call.
     */
    private boolean isInitBottomFragment = false;

    /**
     * Remembers the icon chosen by refreshBell, because refreshActionBar builds a new bell view
     * through setActionTop2F and would otherwise lose the highlighted state.
     */
    int ic_bell_res = R.drawable.ic_bell;
    /**
     * Field initializers run after the base constructor, so this captures the reference MainView_2
     * holds at that moment.
     */
    View contentView = MainView_2;

    MainView(ActivitySubjectArea context) {
        super(context);

        statusBarHeight = context.getStatusBarHeight();

    }

    /**
     * Inflating with a null parent leaves the bar without layout params until setActionTop2F
     * places it through setActionBarBtnView.
     */
    void setActionTop(){
        //inflate custom bar
        actionbar_accs = LayoutInflater.from(ctx).inflate(R.layout.actionbar_accs, null);

        setActionTop2F();
        ctx.setFonts(actionbar_accs);
    }

    private void setActionTop2F() {

        setActionBarBtnView(actionbar_accs, Gravity.NO_GRAVITY, R.id.lay_left);
        // These params exist only after setActionBarBtnView has attached the bar. The right margin
        // equal to menu_button_width keeps the text clear of the bell slot.
        actionbar_accs.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        //на размер кнопки бель
        ((LinearLayout.LayoutParams) actionbar_accs.getLayoutParams()).rightMargin = ctx.getResources().getDimensionPixelSize(R.dimen.menu_button_width);

        img_bell = new ImageView(ctx);
        img_bell.setImageResource(ic_bell_res);
        img_bell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) ctx).openNotif();
            }
        });
        setActionBarBtnView(img_bell, Gravity.CENTER, R.id.lay_right);

        // The module check is repeated on every rebuild. INVISIBLE hides the bell but keeps its
        // space in the right slot.
        try {
            //колокольчик виден только при наличии модуля уведомлений
            Class.forName(ctx.getString(R.string.mod_notifications));

            img_bell.setVisibility(View.VISIBLE);
        } catch (ClassNotFoundException e) {
            img_bell.setVisibility(View.INVISIBLE);
        }
    }

    //top plashka
    void setAccount(Account acc) {
        // Runs even for a null account, so the title always sits below the status bar plus 60 dp.
        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) contentView.findViewById(R.id.txt_saldo_title).getLayoutParams();
        if (titleParams != null)
            titleParams.topMargin = statusBarHeight + ctx.toPixels(60);

        // With a null account the balance, button and autopay views keep whatever the previous
        // account set.
        if(acc!=null) {

            // After the action bar, a saldo of 0 or more shows as a white balance with a recharge
            // button and the no-debt note. A negative saldo shows in orange as total debt with a
            // pay button, and the note is removed.
            setAccountTop(acc);

            //если кредит или ноль
            if (acc.Saldo >= 0.0) {
                ((TextView) contentView.findViewById(R.id.txt_saldo_title)).setText("Баланс");
                ((TextView) contentView.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.white_nms));

                ((TextView) contentView.findViewById(R.id.not_debt)).setText("Задолженности нет");
                contentView.findViewById(R.id.not_debt).setVisibility(View.VISIBLE);

                contentView.findViewById(R.id.btn_pay).setBackgroundResource(R.drawable.bkgr_tr_w_nms_r10);
                ((TextView) contentView.findViewById(R.id.btn_pay)).setText(R.string.recharge);

                //  смещение вниз надписи баланс для позиционирования
                ((TextView) contentView.findViewById(R.id.txt_saldo)).setPadding(0, 13, 0, 0);

            } else {//если дебет
                ((TextView) contentView.findViewById(R.id.txt_saldo_title)).setText("Всего задолженность");
                ((TextView) contentView.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.orange));

                contentView.findViewById(R.id.btn_pay).setBackgroundResource(R.drawable.bkgr_green_r10);
                ((TextView) contentView.findViewById(R.id.btn_pay)).setText(R.string.pay);

                contentView.findViewById(R.id.not_debt).setVisibility(View.GONE);

                //  смещение вниз надписи баланс для позиционирования
                ((TextView) contentView.findViewById(R.id.txt_saldo)).setPadding(0, 5, 0, 0);
            }

            ((TextView) contentView.findViewById(R.id.txt_saldo)).setText(TextHandler.MoneyToString(acc.Saldo) + " р.");
            //--------------------------------------------------------------------------------------
            //автоплатеж
            try {
                // Autopay state is read from the account's raw JSON parameters, not from a typed
                // field.
                JSONObject accInfo = new JSONObject(acc.jsonParams);
                //если установлен то отобразим под балансом фразу
                boolean isAuto = accInfo.optBoolean("AutopaymentOn");

                // optBoolean gives false when the key is missing or not convertible, so such
                // accounts hide the line. INVISIBLE keeps its row height.
                if(isAuto){
                    ((TextView) contentView.findViewById(R.id.auto_pay)).setText(R.string.pay_auto_2);
                    contentView.findViewById(R.id.auto_pay).setVisibility(View.VISIBLE);
                }else{
                    contentView.findViewById(R.id.auto_pay).setVisibility(View.INVISIBLE);
                }
            }catch (Exception e){
                // Null or malformed jsonParams is only logged and leaves auto_pay as the previous
                // account left it.
                e.printStackTrace();
            }
        }

        //обрезка адреса под высоту актион бара
        afterPaintRec = 10;
        // Starts trimming the address once the bar has had time to lay out the new text.
        afterPaint();
    }

    /**
     * Does nothing before setActionTop or with a null account. Title order is number, then
     * optional stored name, then the closed suffix.
     */
    void setAccountTop(Account acc) {
        if (actionbar_accs != null && acc != null) {
            ((TextView) actionbar_accs.findViewById(R.id.txt_acc)).setText("ЛС №" + acc.PersonalAccount);
            ((TextView) actionbar_accs.findViewById(R.id.txt_addr)).setText(acc.Address);

            //имя ЛС, если задано
            String vls[] = {acc.accountId, "AccountDescription"};
            // Looks up a stored entry whose Name is the account id and whose KeyType is
            // "AccountDescription".
            KeyValue keyValue = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", vls);
            // Blank values and the literal text "null" are treated as no name, so the title keeps
            // the plain number.
            if(keyValue!=null && keyValue.Value!=null && !keyValue.Value.equals("") && !keyValue.Value.equals("null")){
                ((TextView) actionbar_accs.findViewById(R.id.txt_acc)).setText("ЛС №" + acc.PersonalAccount + " - " + keyValue);
            }

            // img_disbl marks a closed account; the suffix is appended to the current text, so it
            // follows any stored name.
            if (acc.active) {
                actionbar_accs.findViewById(R.id.img_disbl).setVisibility(View.GONE);
            } else {
                actionbar_accs.findViewById(R.id.img_disbl).setVisibility(View.VISIBLE);
                ((TextView) actionbar_accs.findViewById(R.id.txt_acc)).setText(((TextView) actionbar_accs.findViewById(R.id.txt_acc)).getText() + " - Закрыт");
            }

        }
    }

    /**
     * Each call spends one unit of afterPaintRec: with 10, calls that leave 9 down to 0 post a
     * check, and the next returns. So there are at most 10 trimming passes per setAccount.
     */
    private void afterPaint() {
        //если затянулось, то может быть лишнее
        if (--afterPaintRec < 0) return;

        //ожидание отрисовки актион бара
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                //защита от оишбки при отработке делэя на факте ходе пользователи
                if (actionbar_accs != null) {
                    TextView tv = actionbar_accs.findViewById(R.id.txt_addr);

                    // Trimming continues only while the address TextView is taller than its
                    // scroll_addr container.
                    if (actionbar_accs.findViewById(R.id.scroll_addr).getHeight() < tv.getHeight()) {
                        // Drops the first 20 characters and prepends an ellipsis. A 50-character
                        // address becomes 31 characters ("…" plus 30), then 12, then
                        // subSequence(20, 12) throws.
                        try {
                            //по 20 символов обрезаем
                            tv.setText("…" + tv.getText().subSequence(20, tv.getText().length()));
                            MainView.this.afterPaint();
                            return;
                        } catch (IndexOutOfBoundsException ioobe) {
                            //не смогли качественно обрезать, приходится очищать
                            tv.setText("");
                            // When fewer than 20 characters remain, the address is cleared, and
                            // the recursion stops.
                            return;
                        }
                    }
                }
            }
        }, 10);
    }

    /**
     * A null period leaves the charge area unchanged. acc is read here without a null check, so
     * callers pass the same account shown by setAccount.
     */
    void setCharge(ChPeriod op, Account acc){
        if (op != null) {

            // Charges show only with a period name, a non-zero month amount and a negative saldo.
            // An account with no debt always gets the placeholder branch.
            if (op.periodName != null && (op.monthAmount != 0) && acc.Saldo<0) {
                contentView.findViewById(R.id.txt_charge_title).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.txt_charge).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_charge).setBackgroundResource(R.drawable.bkgr_tr_w_nms_r10);
                ((TextView) contentView.findViewById(R.id.txt_charge_title)).setText("Всего начислено за " + op.periodName);
                ((TextView) contentView.findViewById(R.id.txt_charge)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.white_nms));
                ((TextView) contentView.findViewById(R.id.txt_charge_title)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.white_nms));
                ((TextView) contentView.findViewById(R.id.txt_charge)).setText(TextHandler.MoneyToString(op.monthAmount) + " р.");
                // Both placeholders are hidden when real charges are shown.
                contentView.findViewById(R.id.txt_zaglushka).setVisibility(View.GONE);
                contentView.findViewById(R.id.txt_zaglushka2).setVisibility(View.GONE);

            } else {

                contentView.findViewById(R.id.txt_charge_title).setVisibility(View.GONE);
                ((TextView) contentView.findViewById(R.id.txt_charge)).setText("");
                contentView.findViewById(R.id.btn_charge).setBackgroundResource(R.drawable.bkgr_tr_w_nms_r10);
                // Only the first placeholder is shown here; txt_zaglushka2 keeps its previous
                // visibility.
                contentView.findViewById(R.id.txt_zaglushka).setVisibility(View.VISIBLE);
            }

            // isChargesNotEmpty is never changed from false in this class, so the button enabled
            // state and colour come from outside writes to this field. The colours are parsed from
            // string resources.
            contentView.findViewById(R.id.btn_charge).setEnabled(isChargesNotEmpty);

            if(!isChargesNotEmpty)
                ((TextView)contentView.findViewById(R.id.btn_charge)).setTextColor(Color.parseColor(ctx.getString(R.string.charge_diabled)));
            else
                ((TextView)contentView.findViewById(R.id.btn_charge)).setTextColor(Color.parseColor(ctx.getString(R.string.charge_enabled)));
        }
    }

    /**
     * Each loader getter returns null when its container is missing, so callers check the result
     * before toggling visibility.
     */
    View getAccsLoad() {
        if (actionbar_accs != null) {
            return actionbar_accs.findViewById(R.id.load);
        }
        return null;
    }

    View getAccLoad() {
        if(contentView!=null)
            return contentView.findViewById(R.id.load_acc);
        return null;
    }

    View getChargeLoad() {
        if(contentView!=null)
            return contentView.findViewById(R.id.load_charge);
        return null;
    }


    /**
     * Adds a 70 dp spacer at the end of lay_actions, then wires drag-driven height changes for
     * scroll_actions.
     */
    void setActionScroll(){
        LinearLayout scroll = contentView.findViewById(R.id.lay_actions);
        View o = new View(ctx);
            // The spacer stays last because setActionFragment inserts every new frame at
            // getChildCount() - 1.
            o.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.toPixels(70)));

        scroll.addView(o);

        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();

                //update ui
                setActionScrollHeight(val);
            }
        };

        // One animator is reused by every move event, and each start restarts it from the chosen
        // starting height over 500 ms.
        final ValueAnimator anim = new ValueAnimator();
        anim.addUpdateListener(updateListener);
        anim.setDuration(500);

        // Measuring starts here, so the heights are only ready once layout has produced a btn_pay
        // bottom.
        setScrollMeasures();

        contentView.findViewById(R.id.scroll_actions).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //если двигают по оси
                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        //valid getter
                        int hIst = motionEvent.getHistorySize() - 1;

                        float y = motionEvent.getHistoricalY(hIst < 0 ? 0 : hIst);

                        //смотрим вверх или вниз
                        y -= motionEvent.getY();

                        // y is the earlier position minus the current one. A move from 500 to 480
                        // gives 20, which animates from scrollBottomH up to scrollTopH. A move
                        // from 480 to 500 gives -20, which animates down to scrollBottomH.
                        int cachHFrom, cachHTo;
                        //опускаем верхнюю часть меню
                        cachHFrom = scrollBottomH;
                        cachHTo = scrollTopH;

                        //или поднимаем/прячеим меню
                        if (y < 0) {
                            cachHFrom = scrollTopH;
                            cachHTo = scrollBottomH;
                        }

                        // If the area is already at the target height, false is returned, so the
                        // scroll view handles the drag itself.
                        if (getActionScrollHeight() != cachHTo) {
                            anim.setIntValues(cachHFrom, cachHTo);
                            anim.start();

                            return true;
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                //отдаем дальше движение
                return false;
            }
        });
    }

    /**
     * h_cnt is never reset, so with its start value of 10 there are at most 9 measurement attempts
     * for the whole object. Each attempt goes through DelayHandler.Delay with 100.
     */
    void setScrollMeasures(){

        if (--h_cnt > 0) {
            DelayHandler.Delay(new Runnable() {
                @Override
                public void run() {
                    // A btn_pay bottom of 0 means layout has not run yet, so the measurement
                    // retries.
                    if (contentView.findViewById(R.id.btn_pay).getBottom() > 0) {
                        //нижняя граница плашки с балансом
                        int plBottom = contentView.findViewById(R.id.cheat_bottom).getBottom();

                        int ch = contentView.findViewById(R.id.btn_pay).getBottom();

                        // With a panel bottom of 900, a btn_pay bottom of 600, a status bar of 75,
                        // and toPixels(30) = 90, toPixels(60) = 180, the collapsed height is 210
                        // and the expanded height is 645.
                        scrollBottomH = plBottom - ch - ctx.toPixels(30);

                        scrollTopH = plBottom - statusBarHeight - ctx.toPixels(60);

                        setActionScrollHeight(scrollBottomH);
                    } else {
                        //перезапуск расчета
                        setScrollMeasures();
                    }
                }
            }, 100);
        }
    }

    /**
     * Full display size in pixels; setBottomFragment uses its height to push the frame fully below
     * the screen.
     */
    Point getDisplaySize() {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Reassigning the params through setLayoutParams requests a new layout; only changing
     * lp.height would not redraw the area.
     */
    void setActionScrollHeight(int val){
        //update ui
        ViewGroup.LayoutParams lp = contentView.findViewById(R.id.scroll_actions).getLayoutParams();
        lp.height = val;
        contentView.findViewById(R.id.scroll_actions).setLayoutParams(lp);
    }

    /**
     * Reads the requested height, not the measured one, so it matches the last value from
     * setActionScrollHeight.
     */
    int getActionScrollHeight(){
        return contentView.findViewById(R.id.scroll_actions).getLayoutParams().height;
    }

    /**
     * The caller keeps the returned fragment and passes it back in. An existing one is only
     * refreshed, and null is returned when the interface is disabled for the current account or
     * creation fails.
     */
    Fragment setActionFragment(LinearLayout lay_actions, String className, Fragment frag){
        if(frag!=null) {
            //refresh fragment
            if(frag instanceof  LoadDataIntf)
                ((LoadDataIntf)frag).LoadDataSwipe();

            return frag;
        }

        // isDisabled returning null means the interface is not disabled for
        // LocalDataManager.accountId.
        if(DisableIntfsHandler.isDisabled(LocalDataManager.accountId, className)==null){ // если отключено то не откроется
            try {
                Class<?> fragClass = Class.forName(className);

                // newInstance needs a public no-argument constructor; a class that is not a
                // Fragment ends in the ClassCastException branch.
                Fragment fragment = (Fragment) fragClass.newInstance();

                FrameLayout frameLayout = new FrameLayout(ctx);
                // A generated id gives each dynamic frame its own container id for the fragment
                // transaction.
                frameLayout.setId(View.generateViewId());

                FragmentTransaction fragmentTransaction = ctx.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(frameLayout.getId(), fragment);
                // commit() only schedules the transaction, so the frame added on the next line is
                // in the hierarchy when the manager looks up the container.
                fragmentTransaction.commit();

                // Inserts before the last child, which keeps the spacer from setActionScroll at
                // the bottom.
                lay_actions.addView(frameLayout, lay_actions.getChildCount() - 1);

                return fragment;

            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException | ClassCastException e) {
                // Any reflection failure is logged and null is returned, so the caller retries
                // creation on its next call.
                e.printStackTrace();
            }
        }

        return null;
    }

    //всплывающая поверхность с фрагментом
    void setBottomFragment(String fragment_name, Bundle args) {
        // The first fragment appears without the slide-out delay; a replacement waits for a 200 ms
        // slide out.
        int velocity = 0;

        if(! isInitBottomFragment)
            initBottomFragment();

        if(bottomFrag!=null)
            velocity = 200;

        // Keeps the frame's top below the status bar and the 60 dp header, like the balance title.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.findViewById(R.id.frame_bottom_frag).getLayoutParams();
        if(layoutParams!=null)
            layoutParams.topMargin = statusBarHeight + ctx.toPixels(60);

        // Swapping happens in the end action, so the old fragment is removed only after the frame
        // is off screen.
        contentView.findViewById(R.id.frame_bottom_frag).animate()
                .translationY(getDisplaySize().y)
                .setDuration(velocity)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Removal of the old fragment and addition of the new one share one
                        // transaction.
                        FragmentTransaction fragmentTransaction = ctx.getSupportFragmentManager().beginTransaction();

                        //убираем старый фрагмент
                        if(bottomFrag!=null)
                            fragmentTransaction.remove(bottomFrag);

                        try
                        {
                            if(fragment_name!=null) {
                                Class<?> fragClass = Class.forName(fragment_name);
                                Fragment fragment = (Fragment) fragClass.newInstance();
                                fragment.getView();

                                // bottomFrag is set before commit, so getBottomFrag returns the
                                // new fragment right away.
                                bottomFrag = fragment;

                                //передаем аругменты если они есть
                                if (args != null)
                                    bottomFrag.setArguments(args);

                                fragmentTransaction.add(R.id.frame_bottom_frag, fragment);

                                // Reports the opened fragment class through the activity's
                                // statistics hook.
                                ctx.sendStatAction(null, fragment, "openFragment", fragment.getClass().getName());
                            }else {
                                // A null name removes the current fragment and leaves the frame
                                // empty.
                                bottomFrag = null;
                            }
                        }
                        catch (IllegalAccessException | java.lang.InstantiationException | ClassNotFoundException e)
                        {
                            // A class that cannot be loaded or created also leaves the frame
                            // empty, though the old fragment is still removed.
                            bottomFrag = null;
                        }

                        try {
                            fragmentTransaction.commit();
                        }catch (IllegalStateException ise){
                            //коммит после сохранения состояния игнорируем
                        }

                        // Slides the frame back up using the default animation duration.
                        contentView.findViewById(R.id.frame_bottom_frag).animate().translationY(0);

                        //установка минимума под основные кнопки
                        setBottomFragmentMinHeigth(bottomFrag);

                        // Returns the actions area to its collapsed height when the measurement
                        // has succeeded.
                        if(scrollBottomH>0)
                            setActionScrollHeight(scrollBottomH);
                    }
                });
    }

    //ставит минимум контенту
    private void setBottomFragmentMinHeigth(final Fragment frag){
        // The fragment's view exists only after the transaction runs, so the minimum height is set
        // after 200 ms and skipped if the view is still missing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(frag != null && frag.getView() != null)
                    frag.getView().setMinimumHeight(scrollBottomH);
            }
        }, 200);

    }

    /**
     * Called once from setBottomFragment because of the flag.
     */
    private void initBottomFragment() {
        isInitBottomFragment = true;

        //нужно что бы клиик не пробрасывался на отслеживание свайпа
        contentView.findViewById(R.id.frame_bottom_frag).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //консм
            }
        });
    }

    Fragment getBottomFrag() {
        return bottomFrag;
    }

    /**
     * Clears everything the base layer may have put in the bar, then rebuilds the account bar and
     * a new bell with the remembered icon.
     */
    void refreshActionBar(){
        SetTitle("");
        setCloseBtn(false);
        setBackBtn(false);
        clearActionBarBtnView(R.id.lay_left);
        clearActionBarBtnView(R.id.lay_right);
        setActionTop2F();
    }

    /**
     * img_bell must exist, so setActionTop has to run first. Any positive count selects the
     * highlighted icon, and 0 or less selects the plain one.
     */
    void refreshBell(int count){
        if(count>0) {
            ic_bell_res = R.drawable.ic_bell_b;
        }else {
            ic_bell_res = R.drawable.ic_bell;
        }

        img_bell.setImageResource(ic_bell_res);
    }

    /**
     * The confirm action opens the user module for phone confirmation, exit closes the app's task,
     * and the change action restarts login.
     */
    public void ConfirmPhoneDlg() {
        //не плодим
        if (confirmPhoneDlg != null && confirmPhoneDlg.isShowing())
            return;

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Необходимо подтвердить номер телефона");
        builder.setMessage("На указанный телефон будет выслан код подтверждения");
        builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The target activity class comes from the mod_user string; if it cannot be
                    // loaded, the error is logged and the dialog simply closes.
                    Intent phoneConfirmIntent = new Intent(ctx, Class.forName(ctx.getString(R.string.mod_user)));
                    phoneConfirmIntent.putExtra("confirmPhone", "1");
                    // Request code 9 identifies this result in the activity's onActivityResult.
                    ctx.startActivityForResult(phoneConfirmIntent, 9);

                }catch (ClassNotFoundException e){
                    e.printStackTrace();
                }
            }
        });
        builder.setNeutralButton("Выход", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity and the ones below it in the task.
                ctx.finishAffinity();
            }
        });
        builder.setNegativeButton("Сменить ЛС", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //выход из текущего юзера
                ctx.RestartLoginPublic();
            }
        });

        // Back and outside taps cannot close it, so the user must choose a button.
        builder.setCancelable(false);

        // The reference lets the guard above and dismissConfirmPhoneDlg find the dialog that is
        // showing.
        confirmPhoneDlg = builder.show();
    }



    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    void dismissConfirmPhoneDlg() {
        if (confirmPhoneDlg != null && confirmPhoneDlg.isShowing())
            confirmPhoneDlg.dismiss();
    }

    //нет ни одного ЛС
    void addAccRequest() {
        // Shown when the user has no account at all; like the phone dialog it blocks until a
        // button is chosen.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ctx);
        builder.setTitle("У Вас нет лицевых счетов");
        builder.setMessage("Для продолжения у вас должен быть хотя бы один лицевой счет");
        builder.setPositiveButton("Добавить ЛС", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the login and registration module in add-account mode and waits for
                    // request code 10.
                    Intent LoginIntent = new Intent(ctx, Class.forName(ctx.getString(R.string.mod_login_reg)));
                    LoginIntent.putExtra("AddAccUser", "1");
                    ctx.startActivityForResult(LoginIntent, 10);

                }catch (ClassNotFoundException e){
                    e.printStackTrace();
                }
            }
        });
        builder.setNeutralButton("Выход", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ctx.finishAffinity();
            }
        });
        builder.setNegativeButton("Сменить пользователя", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //выход из текущего юзера
                ctx.RestartLoginPublic();
            }
        });

        builder.setCancelable(false);

        // No reference is kept, so this dialog cannot be dismissed from code and repeated calls
        // show another copy.
        builder.show();
    }

}
