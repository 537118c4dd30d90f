/*
 * Shows a dialog for choosing a security question and typing its answer, and sends both to the
 * server. onCreateView fills the spinner from the sec_questions array and preselects the stored
 * question. It also shows the stored answer and hooks the button to save. save posts the chosen id
 * and trimmed answer. Only a reply whose successflag is true writes them into the shared User
 * object and the local store and closes the dialog. Any other reply leaves the dialog open and
 * shows a toast.
 */
package ru.telrolio.mod_user;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

/**
 * Dialog that sets the security question and its answer. It starts from the user's stored choice
 * (secretQuestionsId, secretAnswer from user/data); a question's id is its place in sec_questions,
 * counted from 1.
 */
public class SecQuestionFragment extends DialogFragment {

    ActivitySubjectArea ctx;

    /**
     * Leaves ctx null; onCreateView then takes the activity the fragment is attached to.
     */
    public SecQuestionFragment() {}

    public SecQuestionFragment(ActivitySubjectArea Ctx) {
        ctx = Ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ctx == null) ctx = (ActivitySubjectArea) getActivity();
        View view = inflater.inflate(R.layout.sec_question, container, false);
        // A transparent window background, so only the layout's own shapes show around the dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // CurUser is the user that UserActivity.LoadDataLocal read from the store; save edits this
        // same object.
        User user = ((UserActivity) ctx).CurUser;
        Spinner question = view.findViewById(R.id.spn_question);
        question.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.sec_questions)));
        try {
            // Stored id "3" gives position 2. "0" gives -1 and fails the range check. A null or
            // non-numeric id throws and is caught. In both cases the spinner keeps its first item.
            int pos = Integer.parseInt(user.secretQuestionsId) - 1;
            if (pos >= 0 && pos < question.getCount())
                question.setSelection(pos);
        } catch (NumberFormatException ignored) {
            // No question chosen yet: the first one is offered.
        }
        ((TextView) view.findViewById(R.id.edt_answer)).setText(user.secretAnswer);

        // The listener keeps view and user, so save reads the widgets as they are at the tap.
        view.findViewById(R.id.btn).setOnClickListener(v -> save(view, user));

        ctx.setFonts(view);
        return view;
    }

    private void save(View v, User user) {
        String questionId = Integer.toString(((Spinner) v.findViewById(R.id.spn_question)).getSelectedItemPosition() + 1);
        String answer = ((TextView) v.findViewById(R.id.edt_answer)).getText().toString().trim();
        JsonStore JC = new JsonStore(ctx);
        JC.SetParams("secretQuestionsId", questionId, "secretAnswer", answer);
        ArgumentProc Proc = (r, c, code, Message, ext) -> {
            // The user object and the store change only after the server confirms, so the local
            // copy never runs ahead of the server.
            if (r != null && r.optBoolean("successflag", false)) {
                user.secretQuestionsId = questionId;
                user.secretAnswer = answer;
                // Stored under the same userUuid key that UserActivity.LoadDataLocal reads by.
                StoreBase.SetObject(User.class, user, "userUuid=?", new String[]{LocalDataManager.userUuid});
                Toast.makeText(c, "Ответ сохранен", Toast.LENGTH_SHORT).show();
                dismiss();
            } else if (r != null) {
                Toast.makeText(c, r.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                // No JSON reply at all: the text comes from the failure message through
                // ServerErrorHandler.
                Toast.makeText(c, ServerErrorHandler.GetErrMessage(Message, "error"), Toast.LENGTH_LONG).show();
            }
        };
        JC.ParamType = JsonStore.WO_API_JSON_PARAM;
        JC.ViewDialog = v.findViewById(R.id.load);
        JC.ViewDisabled = v.findViewById(R.id.btn);
        // The full URL is apiv2url followed by the endpoint path, sent as POST with the parameters
        // set above.
        JC.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/setSecretQuestion", Proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
