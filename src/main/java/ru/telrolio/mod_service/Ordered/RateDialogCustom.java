/*
 * Bottom sheet that lets the user rate a request by its id, with a star rating, a comment, an
 * optional yes/no answer and a question loaded from the server. ReqId, Title and Question are
 * public fields that are kept across recreation through the saved-state bundle. The submit button
 * sends the rating to the activity if it implements RateDialogListener. It sends the yes/no choice
 * if the activity implements OrderCloseListener and an option is checked. It then closes the sheet
 * by clicking the close image. Subclasses can react to star changes through customRatingChanged.
 */
package ru.telrolio.mod_service.Ordered;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

import ru.telrolio.core_lib.Listners.RateDialogListener;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_service.R;

public class RateDialogCustom extends BottomSheetDialogFragment {
    public String ReqId = "";
    public String Title = "Заявка выполнена";
    public String Question = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields after recreation, and each one keeps its current value if its key is
        // missing.
        if (savedInstanceState != null) {
            ReqId = savedInstanceState.getString("ReqId", ReqId);
            Title = savedInstanceState.getString("Title", Title);
            Question = savedInstanceState.getString("Question", Question);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ReqId", ReqId);
        outState.putString("Title", Title);
        outState.putString("Question", Question);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_bottom, container, false);

        // Both the submit button and the swipe gesture close the sheet by clicking this view, so
        // dismissal always runs through this listener.
        rootView.findViewById(R.id.img_close).setOnClickListener(view -> RateDialogCustom.this.dismiss());

        // swipe down on the close handle dismisses the dialog
        rootView.findViewById(R.id.img_close).setOnTouchListener((view, event) -> {
            try {
                final int action = event.getAction();
                // Any lift, pointer-up, outside or cancel action counts as the end of a gesture.
                boolean doScroll = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP
                                   || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                                   || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE
                                   || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
                // The start Y is stored only on finger down, and the delta_swipe field keeps it
                // between events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    delta_swipe = event.getRawY();
                }
                // The distance is measured in units of toPixels(1) and must exceed 50 of them.
                // With 3 px per unit, a finger moving down from y 400 to 580 travels 60 units and
                // closes the sheet. Any exception, such as an activity that is not an
                // ActivityBase, is swallowed and the gesture is ignored.
                int unit = ((ActivityBase) getActivity()).toPixels(1);
                if (doScroll && ((event.getRawY() - delta_swipe) / unit > 50)) {
                    rootView.findViewById(R.id.img_close).performClick();
                }
            } catch (Exception ignored) {

            }

            // Returning false leaves the event unconsumed, so a plain tap still reaches the click
            // listener.
            return false;
        });


        // Initialize UI components and handle interactions
        RatingBar rating = rootView.findViewById(R.id.rating);
        EditText comment = rootView.findViewById(R.id.edt_comment);
        RadioGroup rg_yn = rootView.findViewById(R.id.rg_yn);

        ((TextView) rootView.findViewById(R.id.txt_title)).setText(Title);
        // Showing the current Question now means a restored question appears before getQuestion
        // gets its reply.
        setQuestion(rootView);

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating0, boolean fromUser) {
                if (!fromUser) return;
                // Partial stars from the user are rounded up, so 3.5 becomes 4. The setRating call
                // re-enters this listener with fromUser false, which returns at once, so there is
                // no loop.
                float ratingNew = (float) Math.ceil(rating0);
                ratingBar.setRating(ratingNew);
                customRatingChanged(ratingBar, ratingNew);
            }
        });

        rootView.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is read from the bar, which already holds a whole number; the comment
                // may be empty.
                if (getActivity() instanceof RateDialogListener) ((RateDialogListener) getActivity()).SendRate(ReqId, rating.getRating(), comment.getText().toString());
                // When no button is checked the id is -1 and no answer is sent; otherwise true
                // means the yes button.
                if (rg_yn.getCheckedRadioButtonId() != -1 && getActivity() instanceof OrderCloseListener) ((OrderCloseListener) getActivity()).SendAnswer(ReqId, rg_yn.getCheckedRadioButtonId() == R.id.rb_y);

                rootView.findViewById(R.id.img_close).performClick();
            }
        });

        getQuestion(rootView);

        if (getActivity() instanceof ActivityBase) ((ActivityBase) getActivity()).setFonts(rootView);
        // When the sheet is hosted inside another DialogFragment, that dialog's window is set to
        // resize when the soft keyboard opens.
        if (getParentFragment() instanceof DialogFragment) ((DialogFragment) getParentFragment()).getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Return the created view
        return rootView;
    }

    private float delta_swipe = 0;

    /**
     * Posts accountId and this order's id to order/getQuestion under apiv2url. When the reply has
     * a question key, it stores the question and refreshes the view. Nothing is sent if the
     * fragment has no activity, and a reply without the key leaves the current question as it is.
     */
    private void getQuestion(View rootView) {
        if (getActivity() == null) return;
        JsonStore js = new JsonStore(getActivity());
        js.SetParams("accountId", LocalDataManager.accountId, "orderUuid", ReqId);

        ArgumentProc prc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonObject, Context context, int errorCode, String errorReason, String ParamStr) {
                if (jsonObject == null || !jsonObject.has("question")) return;

                Question = jsonObject.optString("question");
                setQuestion(rootView);
            }
        };

        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = null;
        js.RequestForFullURL(getActivity().getString(R.string.apiv2url) + "order/getQuestion", prc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * An empty question hides its block with INVISIBLE, which keeps its space in the layout, so
     * the sheet keeps its height when a question arrives later.
     */
    private void setQuestion(View rootView) {
        TextView questionText = rootView.findViewById(R.id.txt_question);
        if (Question.equals("")) {
            rootView.findViewById(R.id.lay_question).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.lay_question).setVisibility(View.VISIBLE);
        }

       questionText.setText(Question);
    }

    /**
     * Called after each change made by the user, with the already rounded rating; it does nothing
     * here.
     */
    protected void customRatingChanged(RatingBar ratingBar, float rating0) {}

    /**
     * Holds the last seen content height; 0 means no layout pass has been seen yet.
     */
    protected int Kboard_OldH = 0;
    /**
     * Watches layout passes of the activity content to show or hide the spacer with the keyboard.
     * The first pass only records the height; after that, a shrinking height shows the spacer and
     * a growing one hides it. The root-minus-content check then has the last word: a 2000 px root
     * with 1200 px of content leaves 800, which is above the content top, so the keyboard counts
     * as open.
     */
    protected void listenKboard(View rootView) {
        ViewGroup contentView = (ViewGroup) ((ViewGroup) requireActivity().findViewById(android.R.id.content)).getChildAt(0);
        ViewTreeObserver observer = contentView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(() -> {

            if (Kboard_OldH == 0) {
                Kboard_OldH = contentView.getHeight();
            } else {
                int diff = Kboard_OldH - contentView.getHeight();
                Kboard_OldH = contentView.getHeight();
                if (diff > 0) {
                    rootView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
                }

                if (diff < 0) rootView.findViewById(R.id.spacer).setVisibility(View.GONE);
            }

            int screenHeight = contentView.getRootView().getHeight();
            int keypadHeight = screenHeight - contentView.getHeight();

            if (keypadHeight <= getActivity().getWindow().findViewById(android.R.id.content).getTop()) {
                // keyboard is closed
                rootView.findViewById(R.id.spacer).setVisibility(View.GONE);
            } else {
                // keyboard is opened
                rootView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            }
        });
    }
}
