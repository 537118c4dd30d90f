/*
 * Shows the rating panel for an answered request, which is a star bar rounded up to whole stars
 * plus a comment box, and hands the result to the hosting activity. The close icon dismisses the
 * enclosing DialogFragment, either when tapped or when swiped down far enough. Sending calls the
 * activity's SendRate with ReqId and then reuses the close icon's click to shut the dialog. ReqId
 * and Title are set by the caller before showing and are kept in the saved state.
 */
package ru.telrolio.mod_request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.Listners.RateDialogListener;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RateDialogCustom extends Fragment {
    public String ReqId="";
    public String Title = "Оцените ответ";

    /**
     * Restores ReqId and Title after recreation, because a fragment rebuilt by the system loses
     * the values its creator assigned directly to these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ReqId = savedInstanceState.getString("ReqId", ReqId);
            Title = savedInstanceState.getString("Title", Title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ReqId", ReqId);
        outState.putString("Title", Title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(
                R.layout.rate_bottom2, container, false);

        // Closing only works when the panel is hosted inside a DialogFragment; with any other
        // parent the tap does nothing.
        rootView.findViewById(R.id.img_close).setOnClickListener(v -> {
                    if (getParentFragment()!=null && getParentFragment() instanceof DialogFragment)
                        ((DialogFragment) getParentFragment()).dismiss();
                }
        );

        //Свайп
        rootView.findViewById(R.id.img_close).setOnTouchListener(new View.OnTouchListener() {
            // Tracks a vertical drag on the close icon and treats a long enough downward drag as a
            // tap on it. Returning false leaves the event unconsumed, so the normal click listener
            // still fires.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    final int evtAction = event.getActionMasked();
                    boolean end = evtAction == MotionEvent.ACTION_POINTER_UP || evtAction == MotionEvent.ACTION_UP || evtAction == MotionEvent.ACTION_CANCEL || evtAction == MotionEvent.ACTION_OUTSIDE;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The touch start's screen Y is stored in a field so later events of the
                        // same gesture can measure the drag from it.
                        delta_swipe = event.getRawY();
                    }

                    final int delta_up_dp = 50;

                    int delta_up = ((ActivityBase) getActivity()).toPixels(1);

                    // The drag in pixels is divided by toPixels(1), and the result must exceed 50
                    // on release. For example, if toPixels(1) returns 3, the finger must travel
                    // more than 150 px downward. An upward drag gives a negative value and never
                    // closes.
                    if (end && (event.getRawY() - delta_swipe) / delta_up > delta_up_dp) {
                        rootView.findViewById(R.id.img_close).performClick();
                    }
                }catch (Exception e) {
                }
                return false;
            }
        });

        RatingBar rating = rootView.findViewById(R.id.rating);
        EditText edt_comment = rootView.findViewById(R.id.edt_comment);

        ((TextView)rootView.findViewById(R.id.txt_title)).setText(Title);
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Fractional ratings from touch are rounded up, so 2.5 becomes 3. The fromUser
                // check stops the programmatic setRating from running the rounding again.
                if (fromUser)
                    ratingBar.setRating((float) Math.ceil(rating));
            }
        });

        rootView.findViewById(R.id.btn_enter).setOnClickListener(v -> {

            if (getActivity() instanceof RateDialogListener)
                ((RateDialogListener)getActivity()).SendRate(ReqId, rating.getRating(), edt_comment.getText().toString());

            // After sending, the close icon's handler closes the dialog, so the same parent check
            // applies here.
            rootView.findViewById(R.id.img_close).performClick();
        });

        if (getActivity() instanceof ActivityBase )
            ((ActivityBase) getActivity()).setFonts(rootView);

        return rootView;
    }

    private float delta_swipe = 0;
}
