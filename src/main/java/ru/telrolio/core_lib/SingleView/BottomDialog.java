/*
 * Shows a given fragment inside a frameless dialog pinned to the bottom of the screen, full width
 * and with a transparent background. Before the fragment is embedded, the host activity can veto
 * it through DisableIntfsListener. A veto shows a toast and closes the dialog. Otherwise the
 * fragment is added to the dialog's child fragment manager and the opening is reported through
 * HasSatatAction. Closing the dialog is passed on to a parent fragment that listens for
 * dismissals. The class also holds three optional callbacks that callers can trigger.
 */
package ru.telrolio.core_lib.SingleView;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;

import ru.telrolio.core_lib.Listners.DisableIntfsListener;
import ru.telrolio.core_lib.Listners.HasSatatAction;
import ru.telrolio.core_lib.R;

public class BottomDialog extends DialogFragment {
    Fragment SettedFragment=null;

    /**
     * The framework needs this no-argument constructor to recreate the dialog; when it is used,
     * SettedFragment stays null and onCreateView embeds nothing.
     */
    public BottomDialog(){

    }

    public BottomDialog(Fragment F){
        SettedFragment=F;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing theme 0 keeps the default theme. setStyle must run before the dialog is built,
        // and onCreate comes before that.
        setStyle(DialogFragment.STYLE_NO_FRAME,0);
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_dialog, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            if (SettedFragment!=null){
                String msg=null;
                // A null message means access is allowed; any non-null value blocks the fragment.
                if (getActivity() instanceof DisableIntfsListener){
                    msg = ((DisableIntfsListener)getActivity()).isIntfDisabled(SettedFragment.getClass().getName());
                }
                if (msg==null){
                    FragmentTransaction tr=getChildFragmentManager().beginTransaction();
                        tr.add(R.id.fragment,SettedFragment);
                        tr.commit();
                    // The stat action is reported only after the transaction is committed, so
                    // vetoed fragments are never reported.
                    if (getActivity() instanceof HasSatatAction)
                        ((HasSatatAction)getActivity()).sendStatAction(null,SettedFragment,"openFragment",SettedFragment.getClass().getName());
                }else{
                    // An empty message still blocks access; it is swapped for the built-in default
                    // text so the toast is never blank.
                    if (msg.equals(""))
                        msg="Доступ в данный раздел закрыт";
                    Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
                    dismiss();
                }

            }
        }catch (Exception e){
            // Any failure while embedding or checking access is logged and closes the dialog, but
            // the inflated view is still returned.
            Log.e("BottomDialog", "Failed to show hosted fragment", e);
            dismiss();
        }

        return view;
    }

    @Override
    public void onResume() {
        customResume();
        super.onResume();
    }

    /**
     * Runs before super.onResume on every resume, so the bottom gravity, wrap-content height, full
     * width and slide animation are reapplied each time; subclasses can override it to change the
     * placement.
     */
    protected void customResume(){
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.windowAnimations=R.style.BottomDialogAnimation;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Each funX method calls its stored callback directly, so the matching setter must have been
     * called before it.
     */
    public interface OnFail{ public void fun(); }
    OnFail onFail;
    public interface OnNeutral{ public void fun(); }
    OnNeutral onNeutral;
    public interface OnSuccess{ public void fun(); }
    OnSuccess onSuccess;
    public void setOnSuccess(OnSuccess s){ onSuccess=s; }
    public void setOnFail(OnFail f){ onFail=f; }
    public void setOnNeutral(OnNeutral n){ onNeutral=n; }
    public void funSuccess(){ onSuccess.fun(); }
    public void funFail(){ onFail.fun(); }
    public void funNeutral(){ onNeutral.fun(); }

    @Override
    public void onDismiss(@NotNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a parent fragment that implements DialogInterface.OnDismissListener is told; a
        // dialog opened straight from an activity forwards nothing.
        Fragment frg=getParentFragment();
        if (frg instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener)frg).onDismiss(dialog);
    }
}
