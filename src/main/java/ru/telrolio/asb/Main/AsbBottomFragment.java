/*
 * Builds the bottom navigation bar as a horizontal row of three equal-width buttons, each tagged
 * with the fragment key it opens, with null for the home button. A click passes that key to the
 * host activity's setFragment, and activButton later recolours the buttons by matching a key
 * against their tags. setButton appends to the stored view, so the row must exist before any
 * button is added.
 */
package ru.telrolio.asb.Main;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.jkh_lib.Main.Main.MainBottomFragment;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class AsbBottomFragment extends MainBottomFragment {
    View view;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Stored before the setButton calls below, because setButton adds each button to this
        // field.
        view = ll;

        setButton(R.drawable.ic_home, "Начало", null);
        setButton(R.drawable.ic_area, "Площадка", getActivity().getString(R.string.mod_asb_area));
        setButton(R.drawable.ic_menu, "Меню", getActivity().getString(R.string.mod_menu));
        ((ActivitySubjectArea) getActivity()).setFonts(ll);

        return ll;
    }

    void setButton(int resImg, String text, String fragment_key){

        View btn = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_button,null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // With weight 1 each inside a full-width row, the three buttons share the width equally.
        lp.weight=1;
        btn.setLayoutParams(lp);
        ((TextView) btn.findViewById(R.id.txt)).setText(text);
        // The key is kept as the tag so activButton can find this button again; the home button's
        // tag is null.
        btn.setTag(fragment_key);
        btn.setOnClickListener(v->{((ActivitySubjectArea) getActivity()).setFragment(fragment_key);});
        ((ImageView) btn.findViewById(R.id.img)).setImageResource(resImg);
        ((LinearLayout) view).addView(btn);
    }


    @Override
    public void activButton(String tag) { // Выделение активной кнопки
        // There is nothing to colour before onCreateView has built the bar.
        if (view==null)
            return;
        for (int i=0; i<((LinearLayout) view).getChildCount(); i++){
            View btn = ((LinearLayout) view).getChildAt(i);
            // A null tag selects the button whose tag is also null, so activButton(null) turns the
            // home button blue and the other two gray.
            if ((tag!=null && tag.equals(btn.getTag())) || tag==null && btn.getTag()==null)
                setColor(btn,R.color.blue);
            else
                setColor(btn,R.color.gray);

        }

    }
    @Override
    protected void setColor(View btn, int colorRes) {
        ((TextView) btn.findViewById(R.id.txt)).setTextColor(ColorHandler.getColorByRes(getActivity(), colorRes));
        ImageView img = ((ImageView) btn.findViewById(R.id.img));

        Drawable icon = img.getDrawable();
        // SRC_ATOP paints the colour over the icon's opaque pixels and keeps its transparent
        // shape.
        icon.setColorFilter(ColorHandler.getIntColorByRes(getActivity(), colorRes), PorterDuff.Mode.SRC_ATOP);
        img.setImageDrawable(icon);
    }


}
