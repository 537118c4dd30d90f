/*
 * Builds and drives the main account screen on top of BaseViewLayer: a custom action bar with
 * account number, address and a notification bell, plus a balance block in MainView_2. setAccount
 * fills both areas from an Account, and afterPaint repeatedly trims the address until it fits its
 * scroll area. setActionScroll and setScrollMeasures size a scrollable actions panel between two
 * measured heights, then switch between them with an animator when the user drags. Action
 * fragments are loaded by class name into lay_actions, and a single bottom fragment is swapped
 * inside frame_bottom_frag behind a slide-out/slide-in animation. Two non-cancelable dialogs route
 * the user to other modules or end the app when a phone must be confirmed or no account exists.
 */
package ru.telrolio.asb.Main;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import org.json.JSONObject;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.DelayHandler;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AsbMainView extends BaseViewLayer {
    Boolean isChargesNotEmpty = false;

    /**
     * The default is replaced in the constructor by the activity's reported status bar height; it
     * offsets the saldo title, the bottom frame and scrollTopH.
     */
    int statusBarHeight = 25;

    View actionbar_accs;

    /**
     * Remaining retry budget for afterPaint; setAccount resets it to 10 before each trimming pass.
     */
    int afterPaintRec = 10;
    /**
     * Retry budget for setScrollMeasures. It is never reset, so across the object's lifetime at
     * most 9 measurement attempts are scheduled (the pre-decrement runs 9 through 1).
     */
    int h_cnt = 10;

    /**
     * Collapsed and expanded heights of scroll_actions in pixels; both are zero until
     * setScrollMeasures manages to measure the layout.
     */
    int scrollBottomH;
    int scrollTopH;
    /**
     * The only fragment currently hosted in frame_bottom_frag, or null; setBottomFragment removes
     * it before adding its replacement.
     */
    private Fragment bottomFrag = null;
    private boolean isInitBottomFragment = false;

    /**
     * Kept in a field so that setActionTop2F, when re-run from refreshActionBar, recreates the
     * bell with the icon last chosen by refreshBell.
     */
    int ic_bell_res = R.drawable.ic_bell;
    ImageView img_bell;

    AsbMainView(ActivitySubjectArea ctx) {
        super(ctx);
        statusBarHeight = ctx.getStatusBarHeight();
    }

    void setActionTop() { //Список ЛС вверху
        actionbar_accs = LayoutInflater.from(this.ctx).inflate(R.layout.actionbar_accs, null);

        setActionTop2F();

        this.ctx.setFonts(actionbar_accs);
    }

    private void setActionTop2F() {
        setActionBarBtnView(actionbar_accs, 0, R.id.lay_left);

        // The cast assumes setActionBarBtnView placed the view in a LinearLayout. The right margin
        // reserves the menu button's width so the account text does not run under it.
        actionbar_accs.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) actionbar_accs.getLayoutParams()).rightMargin = this.ctx.getResources().getDimensionPixelSize(R.dimen.menu_button_width);

        img_bell = new ImageView(this.ctx);
        img_bell.setImageResource(ic_bell_res);
        img_bell.setOnClickListener(v -> {
            ((AsbMainActivity) this.ctx).openNotif();
        });
        setActionBarBtnView(img_bell, Gravity.CENTER, R.id.lay_right);

        // The bell only becomes visible if the class named by the mod_notifications resource can
        // be loaded. INVISIBLE, not GONE, keeps its slot in the right-hand area.
        try {
            Class.forName(ctx.getString(R.string.mod_notifications));
            img_bell.setVisibility(View.VISIBLE);
        } catch (ClassNotFoundException e) {
            img_bell.setVisibility(View.INVISIBLE);
        }
    }

    void setAccount(Account account) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) MainView_2.findViewById(R.id.txt_saldo_title).getLayoutParams();
        // The margin is applied before the null check, so the title is positioned even when no
        // account is given.
        if (lp != null) lp.topMargin = statusBarHeight + ctx.toPixels(60);

        if (account != null) {
            setAccountTop(account);

            // A NaN Saldo fails this comparison and takes the debt branch's title and orange
            // colour; the text itself is then replaced below. Padding values are raw pixels.
            if(account.Saldo >= 0) {
                ((TextView) MainView_2.findViewById(R.id.txt_saldo_title)).setText("Баланс");
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(this.ctx, R.color.white_nms));
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setPadding(0, 13, 0, 0);
            } else {
                ((TextView) MainView_2.findViewById(R.id.txt_saldo_title)).setText("Всего задолженность");
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(this.ctx, R.color.orange));
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setPadding(0, 5, 0, 0);
            }

            if (Objects.equals(account.CompanyID, "98")) {
                ((TextView) MainView_2.findViewById(R.id.not_debt)).setText("Внимание! Информация о задолженности обновляется до 10 числа следующего месяца");
            } else {
                ((TextView) MainView_2.findViewById(R.id.not_debt)).setText("");
            }

            if (Double.isNaN(account.Saldo)) {
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setText("Нет данных");
            } else {
                ((TextView) MainView_2.findViewById(R.id.txt_saldo)).setText(TextHandler.MoneyToString(account.Saldo) + " р.");
            }

            // Any exception here, such as malformed jsonParams, is only printed, and auto_pay
            // keeps whatever visibility and text it had from the previous account.
            try {
                JSONObject obj = new JSONObject(account.jsonParams);
                boolean f = obj.optBoolean("AutopaymentOn");
                if (f) {
                    ((TextView) MainView_2.findViewById(R.id.auto_pay)).setText(R.string.pay_auto_2);
                    MainView_2.findViewById(R.id.auto_pay).setVisibility(View.VISIBLE);
                } else {
                    MainView_2.findViewById(R.id.auto_pay).setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each new account gets a fresh budget of 10 fit checks, because earlier trimming may have
        // used up the counter.
        afterPaintRec = 10;
        afterPaint();
    }

    void setAccountTop(Account account) {
        if (actionbar_accs != null && account != null) {
            ((TextView)actionbar_accs.findViewById(R.id.txt_acc)).setText("ЛС №"+account.PersonalAccount);
            ((TextView)actionbar_accs.findViewById(R.id.txt_addr)).setText(account.Address);

            KeyValue keyVal = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{account.accountId, "AccountDescription"});
            // A description is appended only when a stored value exists and is neither empty nor
            // the literal string "null".
            if(keyVal != null && keyVal.Value != null && !keyVal.Value.equals("") && !keyVal.Value.equals("null")) {
                ((TextView)actionbar_accs.findViewById(R.id.txt_acc)).setText("ЛС №"+account.PersonalAccount + " - " + keyVal);
            }

            if(account.active) {
                actionbar_accs.findViewById(R.id.img_disbl).setVisibility(View.GONE);
            } else {
                actionbar_accs.findViewById(R.id.img_disbl).setVisibility(View.VISIBLE);
                ((TextView)actionbar_accs.findViewById(R.id.txt_acc)).setText(((TextView)actionbar_accs.findViewById(R.id.txt_acc)).getText() + " - Закрыт");
            }
        }
    }

    private void afterPaint() {
        // Pre-decrement: starting from 10, the check runs for values 9 down to 0, giving at most
        // 10 scheduled passes before giving up.
        if(--afterPaintRec < 0) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(actionbar_accs != null) {
                    TextView txt_addr = actionbar_accs.findViewById(R.id.txt_addr);
                    // Heights are only meaningful after layout, which is why this check is posted
                    // with a delay instead of run inline.
                    if (actionbar_accs.findViewById(R.id.scroll_addr).getHeight() < txt_addr.getHeight()) {
                        try {
                            // Each pass drops the first 20 characters and prefixes an ellipsis.
                            // For example, 50 characters become 31 (ellipsis plus 30), then 12. On
                            // the next pass subSequence(20, 12) throws, and the catch clears the
                            // address entirely.
                            txt_addr.setText("…" + txt_addr.getText().subSequence(20, txt_addr.getText().length()));
                            // Schedules another check, because the shortened text may still be
                            // taller than the scroll area.
                            afterPaint();
                        } catch (IndexOutOfBoundsException e){
                            txt_addr.setText("");
                        }
                    }
                }
            }
        }, 10);
    }


    /**
     * Returns null until setActionTop has inflated the action bar, so callers must null-check.
     */
    View getAccsLoad() {
        if(actionbar_accs != null) {
            return actionbar_accs.findViewById(R.id.load);
        }
        return null;
    }

    /**
     * Same null-until-ready behaviour as getAccsLoad, but for the progress view inside MainView_2.
     */
    View getAccLoad() {
        if(MainView_2 != null) {
            return MainView_2.findViewById(R.id.load_acc);
        }
        return null;
    }


    void setActionScroll() {
        LinearLayout lay_actions = (LinearLayout) MainView_2.findViewById(R.id.lay_actions);
        View lay_before = new View(ctx);
        // A 70dp empty view is appended to lay_actions, which is why setActionFragment inserts new
        // fragments before the last child.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.toPixels(70));
        lay_before.setLayoutParams(lp);
        lay_actions.addView(lay_before);

        setScrollMeasures();

        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                setActionScrollHeight(val);
            }
        };
        ValueAnimator anim = new ValueAnimator();
        anim.addUpdateListener(listener);
        // One animator is reused for every drag. Restarting it with new values replaces any run in
        // progress.
        anim.setDuration(500);

        MainView_2.findViewById(R.id.scroll_actions).setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        // dh is the previous sample's Y minus the current Y, so it is positive
                        // when the finger moves up. With no history, index 0 is used.
                        // IllegalArgumentException from these calls is caught below.
                        float dh = event.getHistoricalY(event.getHistorySize() - 1 < 0 ? 0 : event.getHistorySize() - 1) - event.getY();
                        int scrolTo = scrollBottomH;
                        int scrollFrom = scrollTopH;
                        // Moving up (dh >= 0) animates from scrollBottomH to scrollTopH, expanding
                        // the panel. Moving down animates back to scrollBottomH. The variable
                        // names are the reverse of the animation direction.
                        if(dh < 0) {
                            scrolTo = scrollTopH;
                            scrollFrom = scrollBottomH;
                        }

                        // The event is consumed only while the panel is not yet at the target
                        // height. Once it is, false lets the scroll view scroll its content
                        // normally.
                        if(getActionScrollHeight() != scrollFrom) {
                            anim.setIntValues(scrolTo, scrollFrom);
                            anim.start();
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });
    }

    void setScrollMeasures() {
        // btn_pay reports a bottom of 0 until it has been laid out, so measurement is retried with
        // a delay argument of 100 until it is positive or the budget runs out.
        if(--h_cnt > 0) {
            DelayHandler.Delay(new Runnable() {
                @Override
                public void run() {
                    if(MainView_2.findViewById(R.id.btn_pay).getBottom() > 0) {
                        int bottom = MainView_2.findViewById(R.id.cheat_bottom).getBottom();

                        // Example, if toPixels(30) is 90 and toPixels(60) is 180: with
                        // cheat_bottom at 1000, btn_pay bottom at 600 and a 75px status bar, the
                        // collapsed height is 1000-600-90 = 310 and the expanded height is
                        // 1000-75-180 = 745.
                        scrollBottomH = bottom - MainView_2.findViewById(R.id.btn_pay).getBottom() - ctx.toPixels(30);
                        scrollTopH = bottom - statusBarHeight - ctx.toPixels(60);

                        setActionScrollHeight(scrollBottomH);
                    } else {
                        setScrollMeasures();
                    }
                }
            }, 100);
        }
    }

    /**
     * Returns the display size in pixels; only y is used, to push the bottom frame fully below the
     * screen.
     */
    Point getDisplaySize() {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Setting the layout params again, rather than only mutating them, requests a new layout so
     * the height change is applied on every animator frame.
     */
    void setActionScrollHeight(int height) {
        ViewGroup.LayoutParams lp = MainView_2.findViewById(R.id.scroll_actions).getLayoutParams();
        lp.height = height;
        MainView_2.findViewById(R.id.scroll_actions).setLayoutParams(lp);
    }

    int getActionScrollHeight() {
        ViewGroup.LayoutParams lp = MainView_2.findViewById(R.id.scroll_actions).getLayoutParams();
        return lp.height;
    }

    /**
     * Returns the fragment to keep for this slot, or null when it is disabled for the current
     * account or cannot be instantiated. An existing fragment is reused and refreshed instead of
     * being recreated.
     */
    Fragment setActionFragment(LinearLayout lay_actions, String fragmentName, Fragment existFragment) {
        Fragment newFragment = null;

        if(existFragment != null) {
            newFragment = existFragment;

            if (existFragment instanceof LoadDataIntf) {
                ((LoadDataIntf) existFragment).LoadDataSwipe();
            }
        } else {
            if(DisableIntfsHandler.isDisabled(LocalDataManager.accountId, fragmentName) != null) return null;

            try {
                // The class must have a public no-argument constructor. Each new fragment gets its
                // own FrameLayout with a generated id to serve as its container.
                newFragment = (Fragment) Class.forName(fragmentName).newInstance();
                FrameLayout fr_lay = new FrameLayout(ctx);
                fr_lay.setId(View.generateViewId());
                FragmentManager fragmentManager = ctx.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(fr_lay.getId(), newFragment);
                fragmentTransaction.commit();
                // Inserted before the current last child, so whatever view is last (such as the
                // spacer from setActionScroll) stays at the end.
                lay_actions.addView(fr_lay, lay_actions.getChildCount() - 1);
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return newFragment;
    }
    void setBottomFragment(String fragmentName, final Bundle bundle) {
        if(!isInitBottomFragment) initBottomFragment();

        // The first swap happens without animation because there is no visible fragment to slide
        // away.
        int duration = bottomFrag == null ? 0 : 200;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) MainView_2.findViewById(R.id.frame_bottom_frag).getLayoutParams();
        if (lp != null) lp.topMargin = statusBarHeight + ctx.toPixels(60);

        // The frame slides down by the full display height, the fragment swap happens in the end
        // action while it is off screen, and it then slides back to 0.
        MainView_2.findViewById(R.id.frame_bottom_frag).animate()
                .translationY(getDisplaySize().y)
                .setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction fragmentTransaction = ctx.getSupportFragmentManager().beginTransaction();

                        if (bottomFrag != null) fragmentTransaction.remove(bottomFrag);
                        try {
                            // A null fragmentName just removes the current fragment and leaves the
                            // frame empty.
                            if (fragmentName != null) {
                                Fragment newFragment = (Fragment) Class.forName(fragmentName).newInstance();
                                newFragment.getView();
                                bottomFrag = newFragment;
                                if(bundle != null) bottomFrag.setArguments(bundle);
                                fragmentTransaction.add(R.id.frame_bottom_frag, newFragment);
                                ctx.sendStatAction(null, newFragment, "openFragment", newFragment.getClass().getName());
                            } else {
                                bottomFrag = null;
                            }
                        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                            bottomFrag = null;
                        }

                        try {
                            // commit throws IllegalStateException once the activity has saved its
                            // state. The exception is swallowed so the frame still slides back,
                            // though the swap may not happen.
                            fragmentTransaction.commit();
                        } catch (IllegalStateException e) {
                        }

                        MainView_2.findViewById(R.id.frame_bottom_frag).animate().translationY(0);

                        setBottomFragmentMinHeigth(bottomFrag);

                        // Resets the actions panel to its collapsed height whenever a bottom
                        // fragment changes, but only after measurement has produced a positive
                        // value.
                        if(scrollBottomH > 0) setActionScrollHeight(scrollBottomH);
                    }
                });
    }

    private void setBottomFragmentMinHeigth(Fragment frag) {
        // Delayed so the fragment has time to create its view. Its minimum height is then set to
        // the collapsed panel height; a fragment without a view is skipped.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(frag != null && frag.getView() != null) {
                    frag.getView().setMinimumHeight(scrollBottomH);
                }
            }
        }, 200);
    }

    private void initBottomFragment() {
        isInitBottomFragment = true;
        // An empty click listener still makes the frame clickable, so taps on it are consumed
        // instead of reaching the views underneath.
        MainView_2.findViewById(R.id.frame_bottom_frag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
    }

    Fragment getBottomFrag() {
        return bottomFrag;
    }


    /**
     * Requires setActionTop to have inflated actionbar_accs. It clears both button areas and
     * rebuilds them, including a new bell view with the current icon.
     */
    void refreshActionBar() {
        SetTitle("");
        setCloseBtn(false);
        setBackBtn(false);

        clearActionBarBtnView(R.id.lay_left);
        clearActionBarBtnView(R.id.lay_right);

        setActionTop2F();
    }

    /**
     * Any positive count selects the alternate bell icon; zero or negative restores the default.
     * img_bell must already exist.
     */
    void refreshBell(int notifications) {
        if(notifications > 0) {
            ic_bell_res = R.drawable.ic_bell_b;
        } else {
            ic_bell_res = R.drawable.ic_bell;
        }
        img_bell.setImageResource(ic_bell_res);
    }

    AlertDialog confirmPhoneDlg;
    public void ConfirmPhoneDlg() {
        // This guard prevents stacking a second copy while one is showing; the stored reference
        // also lets dismissConfirmPhoneDlg close it.
        if(confirmPhoneDlg != null && confirmPhoneDlg.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Необходимо подтвердить номер телефона");
        builder.setMessage("На указанный телефон будет выслан код подтверждения");
        builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(ctx, Class.forName(ctx.getString(R.string.mod_user)));
                    intent.putExtra("confirmPhone", "1");
                    // Request code 9 is what the activity's result handling receives when the
                    // confirmation screen returns.
                    ctx.startActivityForResult(intent, 9);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNeutralButton("Выход", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.finishAffinity();
            }
        });

        builder.setNegativeButton("Сменить ЛС", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.RestartLoginPublic();
            }
        });

        // Not cancelable, so the user must pick one of the three buttons: confirm, exit the whole
        // task, or restart login.
        builder.setCancelable(false);
        confirmPhoneDlg = builder.show();
    }
    void dismissConfirmPhoneDlg() {
        if(confirmPhoneDlg != null && confirmPhoneDlg.isShowing()) confirmPhoneDlg.dismiss();
    }

    /**
     * Unlike ConfirmPhoneDlg, this dialog is neither stored nor guarded, so repeated calls show
     * repeated dialogs and it cannot be dismissed from code.
     */
    void addAccRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("У Вас нет лицевых счетов");
        builder.setMessage("Для продолжения у вас должен быть хотя бы один лицевой счет");
        builder.setPositiveButton("Добавить ЛС", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(ctx, Class.forName(ctx.getString(R.string.mod_login_reg)));
                    intent.putExtra("AddAccUser", "1");
                    // Request code 10 lets the activity recognise the add-account result
                    // separately from the phone confirmation (9).
                    ctx.startActivityForResult(intent, 10);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNeutralButton("Выход", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.finishAffinity();
            }
        });

        builder.setNegativeButton("Сменить пользователя", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.RestartLoginPublic();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }
}
