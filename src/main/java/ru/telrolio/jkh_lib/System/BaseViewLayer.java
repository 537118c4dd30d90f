/*
 * Binds to the root of the activity's content layout, shows a per-account background picture on
 * construction, and drives an optional custom action bar. setCustomActionBar must run first for
 * the title, button and color methods to do anything: they check CustomActionBarView, which stays
 * null until then, or for good when the activity has no support action bar. needFill briefly
 * flashes a red overlay over a field inside a RelativeLayout.
 */
package ru.telrolio.jkh_lib.System;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Other.CustomTypefaceSpan;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.R;

public class BaseViewLayer {

    protected ActivitySubjectArea ctx;
    /**
     * First child of android.R.id.content, the root of the layout given to setContentView. Both
     * background setters search this view, so reassigning MainView does not change where the bkgr
     * image is found.
     */
    protected View MainView_2;
    protected View MainView;
    protected View CustomActionBarView = null;

    protected BaseViewLayer(ActivitySubjectArea ctx) {
        this.ctx = ctx;
        // The content view must be set before construction; otherwise getChildAt(0) returns null
        // and the background lookup finds nothing.
        this.MainView_2 = ((ViewGroup) ctx.findViewById(android.R.id.content)).getChildAt(0);
        this.MainView = MainView_2;
        // Runs last, once MainView_2 is assigned, because SetBackground searches it for the bkgr
        // view.
        getBackground();
    }

    void setCustomActionBar() {
        ActionBar bar = ctx.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false); //скрыть логотип
            bar.setDisplayShowTitleEnabled(false); //не отображать заголовок

            //добавить собственный вид
            CustomActionBarView = LayoutInflater.from(ctx).inflate(R.layout.actionbar_custom, null);
            ((TextView) CustomActionBarView.findViewById(R.id.title_txt)).setTypeface(ctx.DinDisplayPro_Bold);
            bar.setCustomView(CustomActionBarView);
            bar.setDisplayShowCustomEnabled(true); //показать собственный вид на ActionBar
            ctx.setFonts(CustomActionBarView);
        }
    }

    /**
     * A null title leaves the current text as it is.
     */
    public void SetTitle(String title) {
        if (CustomActionBarView != null) {
            if (title != null) {
                ((TextView) CustomActionBarView.findViewById(R.id.title_txt)).setText(title);
            }
        }
    }

    public void SetSpanTitle(String title) {
        if (CustomActionBarView != null) {
            if (title != null) {
                ((TextView) CustomActionBarView.findViewById(R.id.title_txt)).setText(getSpanText(title));
            }
        }
    }

    /**
     * Styles the text from the first newline to the end at 12dp in the regular typeface, leaving
     * the first line unchanged. For "Main\nSub", indexOf gives 4, so characters 4 to 8 (the
     * newline and "Sub") get both spans. The text must contain a newline: without one the start is
     * -1 and setSpan throws.
     */
    protected Spannable getSpanText(String text) {
        Spannable word = new SpannableString(text);

        word.setSpan(new AbsoluteSizeSpan(12, true), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        word.setSpan(new CustomTypefaceSpan(ctx.DinDisplayPro_Reg), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return word;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button frees its space in the bar.
     */
    public void setBackBtn(boolean enable) {
        if (CustomActionBarView != null) {
            if (enable)
                CustomActionBarView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
            else
                CustomActionBarView.findViewById(R.id.btn_back).setVisibility(View.GONE);
        }
    }

    public void setCloseBtn(boolean enable) {
        if (CustomActionBarView != null) {
            if (enable)
                CustomActionBarView.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
            else
                CustomActionBarView.findViewById(R.id.btn_close).setVisibility(View.GONE);
        }
    }

    /**
     * Appends view to the LinearLayout with id BtnsPanelResID inside the custom bar. It gets the
     * rounded background, the menu button size from dimens and equal padding of paddingDp
     * converted to pixels. Each call adds one more view, so call clearActionBarBtnView before
     * rebuilding a panel. The view must not already have a parent, or addView throws.
     */
    public void setActionBarBtnView(View view, int paddingDp, int BtnsPanelResID) {
        if (CustomActionBarView != null) {
            view.setBackgroundResource(R.drawable.bkgr_tr_r10);
            view.setClickable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ctx.getResources().getDimensionPixelSize(R.dimen.menu_button_width), ctx.getResources().getDimensionPixelSize(R.dimen.menu_button_height));
            view.setLayoutParams(params);

            view.setPadding(ctx.toPixels(paddingDp), ctx.toPixels(paddingDp), ctx.toPixels(paddingDp), ctx.toPixels(paddingDp));

            ((LinearLayout)CustomActionBarView.findViewById(BtnsPanelResID)).addView(view);
        }
    }

    /**
     * Uses the default padding of 20dp on every side.
     */
    public void setActionBarBtnView(View view, int BtnsPanelResID) {
        setActionBarBtnView(view, 20, BtnsPanelResID);
    }

    public void clearActionBarBtnView(int BtnsPanelResID) {
        ((LinearLayout)CustomActionBarView.findViewById(BtnsPanelResID)).removeAllViews();
    }

    //подсветить элемент красным
    public void needFill(final View v){
        // Does nothing unless the field's parent is a RelativeLayout. The overlay is aligned to
        // all four edges of the view through view.getId(), so the field needs an id. The overlay
        // fades in from alpha 0, waits 200 ms, fades out and then removes itself, so repeated
        // calls leave no extra views behind.
        final View view = v;
        if(view.getParent() instanceof RelativeLayout) {
            final RelativeLayout rl = ((RelativeLayout) view.getParent());
            final View red = new View(ctx);
            red.setBackgroundResource(R.drawable.bkgr_tr_red_r10);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_START, view.getId());
            params.addRule(RelativeLayout.ALIGN_END, view.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, view.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
            red.setLayoutParams(params);
            // Raised by 2dp so it draws over siblings that have lower elevation.
            red.setElevation(ctx.toPixels(2));
            red.setAlpha(0);
            rl.addView(red);
            red.animate()
                    .alpha(1)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            red.animate()
                                    .alpha(0)
                                    .setStartDelay(200)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            rl.removeView(red);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Reads the KeyValue row whose Name is the current accountId and whose KeyType is
     * background_uri. An empty value or the literal string null counts as no background.
     */
    private void getBackground() {
        String[] args = {LocalDataManager.accountId, "background_uri"};
        KeyValue value = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", args);
        if(value != null && value.Value != null && !value.Value.equals("") && !value.Value.equals("null"))
            SetBackground(value.Value);
    }

    /**
     * If the file cannot be decoded, decodeFile returns null and the view is cleared. Any
     * exception, such as a missing bkgr view, is swallowed, so a bad stored path does not break
     * construction.
     */
    public void SetBackground(String fileString) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(Uri.fromFile(new File(fileString)).getPath());
            ImageView iv = (ImageView) MainView_2.findViewById(R.id.bkgr);
            iv.setAdjustViewBounds(true);
            iv.setImageBitmap(bitmap);
        }
        catch (Exception ignored) { }
    }

    public void SetBackgroundRes(int res) {
        try {
            ImageView iv = (ImageView) MainView_2.findViewById(R.id.bkgr);
            iv.setImageResource(res);
        }
        catch (Exception ignored) { }
    }

    /**
     * Tints the back and close icons and colors the title with the same color resource.
     */
    public void chTitleColor(int resColor) {
        if(CustomActionBarView != null) {
            chImgViewColor((ImageView)CustomActionBarView.findViewById(R.id.btn_back), resColor);
            chImgViewColor((ImageView)CustomActionBarView.findViewById(R.id.btn_close), resColor);
            ((TextView)CustomActionBarView.findViewById(R.id.title_txt)).setTextColor(ColorHandler.getColorByRes(ctx, resColor));
        }
    }

    /**
     * SRC_ATOP paints the color only over the icon's opaque pixels, so its shape stays. A null
     * view or drawable raises a NullPointerException that is silently ignored.
     */
    private void chImgViewColor(ImageView view, int resColor) {
        try {
            Drawable drawable = view.getDrawable();
            drawable.setColorFilter(ColorHandler.getIntColorByRes(ctx, resColor), PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(drawable);
        } catch (NullPointerException ignored) {  }
    }
}
