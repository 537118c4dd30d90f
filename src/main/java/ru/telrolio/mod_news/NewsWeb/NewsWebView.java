/*
 * View layer for the news web screen that tints the action bar's back button: it takes the
 * button's drawable, applies the blue color resource with SRC_ATOP so only the icon's own pixels
 * change, and sets it back.
 */
package ru.telrolio.mod_news.NewsWeb;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.mod_news.R;

public class NewsWebView extends BaseViewLayer {
    protected NewsWebView(ActivitySubjectArea activity) {
        super(activity);
    }
    
    void setBackBtnColor()
    {
        Drawable res = ((ImageView)CustomActionBarView.findViewById(R.id.btn_back)).getDrawable();
        res.setColorFilter(ColorHandler.getIntColorByRes(ctx, R.color.blue), PorterDuff.Mode.SRC_ATOP);
        ((ImageView)CustomActionBarView.findViewById(R.id.btn_back)).setImageDrawable(res);
    }
}
