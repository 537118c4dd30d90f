/*
 * Dialog fragment for a star rating with an optional comment. onCreate reads the request id,
 * starting rating, comment, threshold and title from the arguments. onCreateView fills the views
 * and, on the send button, passes the result to the host's SendRate. The comment field shows only
 * while the rating is below MaxRateComment.
 */
package ru.telrolio.core_lib.SingleView;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.RateDialogListener;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RateDialog extends DialogFragment {
    private String ReqId = "";
    private int ReqRating = 0;
    private String ReqRateComment = "";
    private int MaxRateComment = 3;
    private String Title = "";

    public RateDialog(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // The arguments Bundle must be set; MaxRateComment defaults to 3 when absent, and Title to
        // an empty string.
        ReqId = getArguments().getString("ReqId");
        ReqRating = getArguments().getInt("ReqRating");
        ReqRateComment = getArguments().getString("ReqRateComment");
        if(getArguments().containsKey("MaxRateComment"))
            MaxRateComment = getArguments().getInt("MaxRateComment");
        Title = getArguments().getString("Title","");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResHandler.getLayoutId(getActivity(), "rate_dialog"), container, false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final RatingBar rating = (RatingBar)v.findViewById(ResHandler.getId(getActivity(),"rating"));
        final EditText edt_comment = (EditText)v.findViewById(ResHandler.getId(getActivity(),"edt_comment"));

        // An empty Title leaves the layout's own title text.
        if(!Title.equals("")){
            TextView t = (TextView)v.findViewById(ResHandler.getId(getActivity(),"txt_title"));
            t.setText(Title);
        }

        v.findViewById(ResHandler.getId(getActivity(),"sendButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() instanceof RateDialogListener)
                    ((RateDialogListener)getActivity()).SendRate(ReqId, rating.getRating(), edt_comment.getText().toString());
                // Dismisses whether or not the host implements RateDialogListener.
                RateDialog.this.dismiss();
            }
        });

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A fractional user rating is rounded up to whole stars; setRating calls this
                // listener again with fromUser false, and that pass updates the comment field. A
                // touch at 2.5 becomes 3, and with MaxRateComment 3 the field is hidden.
                float ceil = (float)Math.ceil(rating);
                if(fromUser && ceil != rating){
                    ratingBar.setRating(ceil);
                }else{
                    if(rating < MaxRateComment)
                        edt_comment.setVisibility(View.VISIBLE);
                    else
                        edt_comment.setVisibility(View.GONE);
                }
            }
        });

        rating.setRating(ReqRating);
        edt_comment.setText(ReqRateComment);

        // Applies the threshold directly rather than relying on the change callback for the
        // starting rating.
        if(rating.getRating() >= MaxRateComment)
            edt_comment.setVisibility(View.GONE);

        (((ActivityBase)getActivity())).setFonts(v);

        return v;
    }

}
