/*
 * Builds a horizontal bottom bar of five equal-width buttons. Each button is inflated from one
 * layout, tagged with a screen key string (null for the first), and on click asks the hosting
 * ActivitySubjectArea to switch to that key. The host later calls activButton to tint the button
 * whose tag matches the shown screen blue and all others gray. It calls setDots to show a marker
 * on buttons whose tags appear among screen keys derived from a list of KeyValue items.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class MainBottomFragment extends Fragment {

    /**
     * Root LinearLayout that setButton appends into, so it must be assigned before the first
     * setButton call. It stays null until onCreateView runs, which activButton checks.
     */
    public View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        view = linearLayout;
        // The first button gets a null tag, so its click passes null to setFragment and
        // activButton(null) selects it.
        setButton(R.drawable.ic_home,"Начало",null);
        setButton(R.drawable.ic_serv,"Услуги", getActivity().getString(R.string.mod_service));
        setButton(R.drawable.ic_pay,"Оплатить", getActivity().getString(R.string.mod_pay));
        setButton(R.drawable.ic_news,"Новости", getActivity().getString(R.string.mod_news));
        setButton(R.drawable.ic_menu,"Меню", getActivity().getString(R.string.mod_menu));

        ((ActivitySubjectArea)getActivity()).setFonts(linearLayout);

        return linearLayout;
    }

    /**
     * Weight 1 on every child makes the buttons share the bar's width equally. The tag is both the
     * value handed to setFragment on click and the key that activButton and setDots compare
     * against.
     */
    void setButton(int img,String txt,String tag){
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_button,null);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        layout.setLayoutParams(param);
        ((TextView)layout.findViewById(R.id.txt)).setText(txt);
        layout.setTag(tag);

        layout.setOnClickListener(i -> {
            ((ActivitySubjectArea)getActivity()).setFragment(tag);
        });

        ((ImageView)layout.findViewById(R.id.img)).setImageResource(img);

        ((LinearLayout)view).addView(layout);
    }

    /**
     * A non-null tag matches a child with an equal tag, and a null tag matches only children
     * tagged null. For example, activButton(null) tints the first button blue and the other four
     * gray.
     */
    public void activButton(String tag){
        if (view == null) return;
        for(int i=0;i<((LinearLayout)view).getChildCount();i++){
            View vi = ((LinearLayout)view).getChildAt(i);
            if(tag != null && tag.equals(vi.getTag()) ||
                    tag==null && vi.getTag()==null){
                setColor(vi, R.color.blue);
            }else setColor(vi,R.color.gray);
        }
    }

    /**
     * Label text and icon get the same color resource. The icon receives a SRC_ATOP color filter,
     * so its opaque pixels take the color while transparent areas stay clear.
     */
    protected void setColor(View view,int color){
        ((TextView)view.findViewById(R.id.txt)).setTextColor(ColorHandler.getColorByRes(getActivity(),color));

        Drawable image =((ImageView) view.findViewById(R.id.img)).getDrawable();
        ImageView img = ((ImageView) view.findViewById(R.id.img));
        image.setColorFilter(ColorHandler.getIntColorByRes(getActivity(), color), PorterDuff.Mode.SRC_ATOP);

        img.setImageDrawable(image);
    }

    /**
     * For each item, reads the string resource named "push_open_" plus its Name and keeps the
     * segment after the first "@" as a screen key, so "x@news" yields "news". A missing resource
     * throws and is skipped, and a string without "@" adds nothing. Every dot is then set visible
     * or gone on each call, so earlier markers are cleared; the first button's null tag never
     * matches a collected key.
     */
    public void setDots(ArrayList<KeyValue> disabl) {
        ArrayList<String> opens = new ArrayList<>();
        for (KeyValue dit : disabl) {
            try {
                String s = ResHandler.getString(getActivity(), "push_open_" + dit.Name);
                if (s.split("@").length > 1) {
                    opens.add(s.split("@")[1]);
                    continue;
                }
            } catch (Exception ignored) {
            }
        }

        // show a dot on every button whose tag matches an opened screen
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            for (int i = 0 ; i < layout.getChildCount() ; i++) {
                View child = layout.getChildAt(i);
                if (opens.contains(child.getTag())) {
                    child.findViewById(R.id.dot).setVisibility(View.VISIBLE);
                } else {
                    child.findViewById(R.id.dot).setVisibility(View.GONE);
                }
            }
        }
    }
}
