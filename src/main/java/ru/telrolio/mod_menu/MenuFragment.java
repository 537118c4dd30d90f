/*
 * Builds a menu screen. onCreateView inflates a LinearLayout and setButton appends one tappable
 * row per action, each with an icon, a label and a click handler. Most rows open another activity
 * whose class name is read from a string resource and loaded by reflection. The theme row writes
 * the night mode to LocalDataManager and restarts the hosting activity. The exit row asks for
 * confirmation, posts a logout request, then restarts the login flow.
 */
package ru.telrolio.mod_menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class MenuFragment extends Fragment {
    /**
     * Root layout that setButton adds rows to; it must be set before the first setButton call.
     */
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_list,container,false);
        // Must come before the setButton calls below, since each of them casts this field to
        // LinearLayout and adds a row to it.
        this.view = view;
        setButton(R.drawable.ic_user,"Данные пользователя",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null)
                    try {
                        // The target activity class is resolved by name from a string resource; if
                        // no such class exists, the exception is only printed and nothing opens.
                        Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_user)));
                        getActivity().startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
            }
        });
        setButton(R.drawable.ic_docs,"Документы",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null)
                    try {
                        Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_menu_docs)));
                        getActivity().startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
            }
        });
        setButton(R.drawable.ic_pers_accs,"Лицевые счета",(View v) ->
        {
            if (getActivity()!=null)
                try {
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_accs)));
                    // Unlike the other rows, this one starts its activity for a result, with
                    // request code 11.
                    getActivity().startActivityForResult(intent,11);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
        });
        // The theme row is added only when the boolean resource is_theme_changed is true;
        // otherwise the rows after it move up by one.
        if (ResHandler.getBool(getActivity(),"is_theme_changed") )
            setButton(R.drawable.ic_palette,"Темы",(View v) -> themeDlg(this));
        setButton(R.drawable.ic_about,"О приложении",(View v) ->
        {
            if (getActivity()!=null)
                try {
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_menu_about)));
                    getActivity().startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
        });
        setButton(R.drawable.ic_exit,"Выход из приложения", (View v) ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Точно выйти?");
            builder.setMessage(getActivity().getString(R.string.exit_question));
            builder.setCancelable(true);
            // Logout is sent first and the login restart follows at once; the request's callback
            // is empty, so the restart does not depend on the logout result.
            builder.setPositiveButton("Да",(DialogInterface dialog, int which) ->
            {
                logoutServ();
                ((ActivitySubjectArea)getActivity()).RestartLoginPublic();
            });

            builder.setNegativeButton("Нет",(DialogInterface dialog, int which) ->
            {
                dialog.dismiss();
            });
            builder.show();
        });
        ((ActivitySubjectArea)getActivity()).setFonts(view);
        return view;
    }

    private void openWebHelp(View view)
    {
        if (getActivity()!=null)
            try {
                Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_menu_web)));
                intent.putExtra("Mode","url");
                intent.putExtra("url", "https://portal.example/infohelpmobile/");
                getActivity().startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
    }

    private static void clearCache(View view)
    {
        StoreBase obj = new StoreBase();
        obj.ClearCache();
    }
    /**
     * Every row in this file goes through this overload, so all icons get the blue tint.
     */
    void setButton(int icon, String txt,  View.OnClickListener onClki)
    {
        setButton(icon,txt,onClki,true);

    }
    void setButton(int icon, String txt,  View.OnClickListener onClki, boolean tintlist)
    {
        // Each row is inserted at index childCount-1, just before the layout's current last child,
        // so rows keep call order and the layout's final child stays last; on an empty layout the
        // index is -1, which appends.
        View it_view= LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, null);
        ((TextView)it_view.findViewById(R.id.btn)).setText(txt);
        it_view.setOnClickListener(onClki);
        ((ImageView)it_view.findViewById(R.id.img)).setImageResource(icon);
        // The blue color is resolved against the activity theme, and tinting is skipped when the
        // fragment has no activity.
        if (tintlist && getActivity()!=null)
        ((ImageView)it_view.findViewById(R.id.img)).setImageTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.blue,getActivity().getTheme())));
        ((LinearLayout)view).addView(it_view,((LinearLayout)view).getChildCount()-1);
    }
    private void themeDlg(final Fragment fraq)
    {
        if (getActivity()!=null) {
            final CharSequence[] items = {"Светлая", "Темная", "Системная настройка"};
            // stored mode: 1 = light, 2 = dark, anything else = system setting
            int checkedItem;
            switch (LocalDataManager.nigtn_mode) {
                case 1:
                    checkedItem = 0;
                    break;
                case 2:
                    checkedItem = 1;
                    break;
                default:
                    checkedItem = 2;
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String dialogTitle = "Темы";
            builder.setTitle(dialogTitle);
            // Choosing an item applies at once, with no confirm button: index 0 stores 1, index 1
            // stores 2 and index 2 stores 0; the mode is then saved, this fragment closed and the
            // activity restarted.
            builder.setSingleChoiceItems(items, checkedItem, (DialogInterface dialog, int which) -> {
                switch (which) {
                    case 0:
                        LocalDataManager.nigtn_mode = 1;
                        break;
                    case 1:
                        LocalDataManager.nigtn_mode = 2;
                        break;
                    case 2:
                        LocalDataManager.nigtn_mode = 0;
                        break;
                }
                LocalDataManager.nightModeSave();
                ((ActivitySubjectArea) getActivity()).closeFragment(fraq);
                ((ActivitySubjectArea) getActivity()).RestartPublic();
            });
            builder.setCancelable(true);
            builder.show();
        }
    }
    private void logoutServ()
    {
        // Posts the current accountId to auth/logout under the apiv2url resource; the empty
        // callback discards any response.
        JsonStore  httpStore = new JsonStore(getActivity());
        httpStore.SetParams("accountId",LocalDataManager.accountId);
        ArgumentProc MyProc = (obj,ctx,code,text,ext) -> { };
        httpStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        httpStore.RequestForFullURL(getActivity().getString(ru.telrolio.jkh_lib.R.string.apiv2url)+"auth/logout",MyProc,JsonStore.RequestMethod.POST,"ViewDialog",true);
    }
}
