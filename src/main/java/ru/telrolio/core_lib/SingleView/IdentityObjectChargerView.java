/*
 * Swipeable selector over a list of IdentityObject items: a center text shows the selected item's
 * representation between left and right buttons whose click listeners the caller supplies. Refresh
 * hides each button when the selection is at that end of the list. Dragging slides the text with
 * the finger. Releasing more than 100 pixels from the touch start calls the matching button's
 * listener, so moving happens in the caller's listeners, which can use Backward and Forward.
 */
package ru.telrolio.core_lib.SingleView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;

public class IdentityObjectChargerView extends LinearLayout {

    public ArrayList<IdentityObject> identityObjects;
    public IdentityObject SelectedItem;

    public IdentityObject GetSelectedObject() {
        return SelectedItem;
    }

    /**
     * Keeps the store and passes a null list, so both buttons end up hidden and SelectedItem is
     * left as it was.
     */
    public void setData(StoreBase store, View.OnClickListener leftClk, View.OnClickListener rightClk) {
        Store = store;
        setData((ArrayList<IdentityObject>) null, leftClk, rightClk);
    }

    public void setData(ArrayList<IdentityObject> objs, View.OnClickListener leftClk, View.OnClickListener rightClk) {
        identityObjects = objs;
        // The last item becomes the selection; an empty or null list leaves the previous
        // SelectedItem in place.
        if (objs != null && objs.size() > 0)
            SelectedItem = objs.get(objs.size() - 1);

        Refresh();

        leftButton.setOnClickListener(leftClk);
        rightButton.setOnClickListener(rightClk);

    }

    /**
     * Items with equal CompareId count as the same, so an existing match is selected instead of
     * adding a duplicate. identityObjects must be non-null here.
     */
    public void AddNewItem(IdentityObject newobj) {
        boolean finded = false;
        for (IdentityObject ido : identityObjects) {
            if (ido.CompareId().equals(newobj.CompareId())) {
                SelectedItem = ido;
                finded = true;
                break;
            }
        }

        if (!finded) {
            identityObjects.add(newobj);
            SelectedItem = newobj;
        }

        Refresh();
    }

    public void Refresh() {
        if (SelectedItem != null)
            InfoText.setText(SelectedItem.getRepresentation());
        else
            InfoText.setText("Объект не присвоен");

        if (identityObjects != null && identityObjects.size() > 0) {
            // indexOf uses equals, so a SelectedItem missing from the list gives -1 and both
            // buttons stay visible.
            if (identityObjects.indexOf(SelectedItem) == 0)
                leftButton.setVisibility(INVISIBLE);
            else
                leftButton.setVisibility(VISIBLE);

            if (identityObjects.indexOf(SelectedItem) == identityObjects.size() - 1)
                rightButton.setVisibility(INVISIBLE);
            else
                rightButton.setVisibility(VISIBLE);

        } else {
            rightButton.setVisibility(INVISIBLE);
            leftButton.setVisibility(INVISIBLE);

        }


    }

    /**
     * An unknown id leaves the selection unchanged; Refresh runs either way.
     */
    public void SetItemById(String id) {
        for (IdentityObject ido : identityObjects) {
            if (ido.CompareId().equals(id)) {
                SelectedItem = ido;
                break;
            }
        }

        Refresh();
    }

    /**
     * Stays at index 0 rather than wrapping. SelectedItem must be in the list, or indexOf's -1 is
     * passed to get.
     */
    public void Backward() {
        int indx = 0;
        indx = identityObjects.indexOf(SelectedItem);
        if (indx > 0)
            indx--;

        SelectedItem = identityObjects.get(indx);
        Refresh();
    }

    /**
     * Stays at the last item rather than wrapping; a SelectedItem missing from the list moves the
     * selection to index 0 (-1 + 1).
     */
    public void Forward() {
        int indx = 0;
        indx = identityObjects.indexOf(SelectedItem);
        if (indx < identityObjects.size() - 1)
            indx++;

        SelectedItem = identityObjects.get(indx);
        Refresh();
    }


    private Context cont;
    private StoreBase Store;
    private TextView InfoText;
    private Button leftButton;
    private Button rightButton;
    /**
     * The touch-start x and the text's left and right edges are saved at touch down; moves and the
     * release are measured from them.
     */
    float FirstTouchX = 0;

    int viewLeft = 0;
    int viewRight = 0;
    public View.OnTouchListener CustomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true consumes every event, so this layout receives the whole gesture.
            CustomTouchEvent(event);

            return true;
        }
    };
    private void CustomTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TouchDown(e.getX());

                break;
            // A cancelled gesture is settled like a release: the text snaps back, and a long
            // enough drag still counts.
            case MotionEvent.ACTION_CANCEL:
                TouchUp(e.getX());
                break;
            case MotionEvent.ACTION_UP:
                TouchUp(e.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                TouchMove(e.getX());
                break;

        }
    }

    private void TouchDown(float v) {
        FirstTouchX = v;

        viewLeft = InfoText.getLeft();
        viewRight = InfoText.getRight();

    }

    private void TouchUp(float v) {

        // a swipe longer than 100px acts as a click on the matching side button
        if ((v - FirstTouchX) > 100 || (v - FirstTouchX) < -100) {

            // A leftward drag (end x smaller) triggers the right button. From 300 to 150 the
            // offset is -150, past -100, so rightButton's listener runs; callOnClick calls it even
            // while the button is INVISIBLE at an end.
            if (v < FirstTouchX) {
                rightButton.callOnClick();
            } else {
                leftButton.callOnClick();
            }

        }

        FirstTouchX = 0;

        // Restores the edges saved at touch down, undoing the drag offset.
        InfoText.setLeft(viewLeft);
        InfoText.setRight(viewRight);

    }


    private void TouchMove(float v) {

        // Shifts both edges by the same amount so the text moves without resizing.
        InfoText.setLeft(viewLeft + (int) (v - FirstTouchX));
        InfoText.setRight(viewRight + (int) (v - FirstTouchX));

    }

    public IdentityObjectChargerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutParams leftButtonParam = new LayoutParams(
                0, LayoutParams.WRAP_CONTENT);
        LayoutParams rightButtonParam = new LayoutParams(
                0, LayoutParams.WRAP_CONTENT);
        LayoutParams infoParam = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);


        LayoutParams textParam = new LayoutParams(
                0, LayoutParams.MATCH_PARENT);

        cont = context;

        // Zero widths with weights 1, 3 and 1 split the width 1:3:1, for example 100, 300 and 100
        // pixels out of 500.
        leftButtonParam.weight = 1;
        rightButtonParam.weight = 1;

        textParam.weight = 3;


        leftButton = new Button(context);
        rightButton = new Button(context);

        LinearLayout infoViewHolder = new LinearLayout(cont);

        InfoText = new TextView(cont);
        InfoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Runs after the buttons and text exist, which Refresh needs; with no data yet it shows
        // the placeholder text and hides both buttons.
        Refresh();

        infoViewHolder.addView(InfoText, infoParam);

        this.addView(leftButton, leftButtonParam);
        this.addView(infoViewHolder, textParam);
        this.addView(rightButton, rightButtonParam);

        this.setOnTouchListener(CustomTouchListener);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }



}
