/*
 * Builds a side menu whose four items open the user, accounts and about screens or confirm an
 * exit. onCreateView inflates the list layout, adds each item through setButton, then lets the
 * host apply fonts. Every item relies on the host being an ActivitySubjectArea, which closes this
 * fragment after navigation or restarts login after logout. Target screens are named by class
 * strings in resources and loaded by reflection.
 */
package ru.telrolio.asb;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AsbMenuFragment extends Fragment {
    /**
     * Root menu_list layout, set in onCreateView before any setButton call; setButton casts it to
     * LinearLayout.
     */
    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_list, container, false);
        // Alias for this fragment, passed to closeFragment from the click handlers.
        AsbMenuFragment main = this;
        setButton(R.drawable.ic_user, "Данные пользователя", v -> {
            if (getActivity() != null) {
                try {
                    // The activity class is looked up from a string resource at click time; if
                    // that class is absent, the stack trace is printed and the menu stays open.
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_user)));
                    getActivity().startActivity(intent);
                    ((ActivitySubjectArea) getActivity()).closeFragment(main);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        setButton(R.drawable.ic_pers_accs, "Лицевые счета", v -> {
            if (getActivity() != null) {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_accs)));
                    // The result returns to the host activity's onActivityResult under request
                    // code 11.
                    getActivity().startActivityForResult(intent, 11);
                    ((ActivitySubjectArea) getActivity()).closeFragment(main);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        setButton(R.drawable.ic_about, "О приложении", v -> {
            if (getActivity() != null) {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_menu_about)));
                    getActivity().startActivity(intent);
                    ((ActivitySubjectArea) getActivity()).closeFragment(main);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        setButton(R.drawable.ic_exit, "Выход из приложения", v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Точно выйти?");
            builder.setMessage(getActivity().getString(R.string.exit_question));
            builder.setCancelable(true);

            builder.setPositiveButton("Да",
                    (dialog, id) -> {
                        // Server logout is sent first, then the host restarts the login flow.
                        logoutServ();
                        ((ActivitySubjectArea) getActivity()).RestartLoginPublic();
                    });
            builder.setNegativeButton("Нет",
                    (dialog, id) -> dialog.dismiss());
            builder.show();
        });
        ((ActivitySubjectArea)getActivity()).setFonts(view);
        return view;
    }

    // Inserts the item before the last child of the menu layout
    void setButton(int res, String text, View.OnClickListener click){
        // Each item lands just before the current last child, so items keep call order and the
        // last static child stays last: with one child the first item goes to index 0, the second
        // to index 1.
        View btn = LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, null);
        ((TextView) btn.findViewById(R.id.btn)).setText(text);
        btn.setOnClickListener(click);
        ((ImageView)btn.findViewById(R.id.img)).setImageResource(res);

        ((LinearLayout)view).addView(btn, ((LinearLayout)view).getChildCount()-1);

    }

    private void logoutServ(){
        JsonStore apiStore = new JsonStore(getActivity());
        apiStore.SetParams("accountId", LocalDataManager.accountId);
        // Empty callback: the logout response is ignored.
        ArgumentProc asyncResponse = (result, ctx, code, URL, JSON) -> {

        };
        apiStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        apiStore.RequestForFullURL(getActivity().getString(R.string.apiv2url)+"auth/logout", asyncResponse, JsonStore.RequestMethod.POST, "ViewDialog",true);
    }
}
