/*
 * Supplies the content of a bottom panel that asks the user to confirm that a request was done,
 * hosted in a parent DialogFragment that it dismisses on close. The enter button sends ReqId, the
 * yes/no answer, the comment and the attached files to the activity through OrderCloseListener
 * when the activity implements it, then closes. Answering no reveals an attachment area whose
 * photo and file buttons ask the activity to pick something; the activity then hands the result
 * back through addFile, which redraws the file list. ReqId, Title and RequestText are read only in
 * onCreateView, so they must be set before the view is created.
 */
package ru.telrolio.mod_service.Ordered;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.mod_service.R;

// всплывающее окно при подтверждении выполнения заявки
public class ConfirmDialog extends Fragment {

    /**
     * Passed back unchanged as the first argument of SendConfirm.
     */
    public String ReqId = "";
    public String Title = "Заявка выполнена";
    /**
     * Shown with a confirmation prompt appended when non-empty and not the literal "null";
     * otherwise the layout's own text stays.
     */
    public String RequestText = "";

    /**
     * Raw Y of the last ACTION_DOWN on the close icon; the swipe distance is measured from it.
     */
    private float delta_swipe = 0;
    /**
     * Attachments to send: cleared in every onCreateView, filled by addFile, shrunk by the delete
     * buttons and passed to SendConfirm as they are.
     */
    ArrayList<FileItem> Files = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm_bottom, container, false);

        v.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel closes only when its parent is a DialogFragment; otherwise the click
                // does nothing.
                if (getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismiss();
                }
            }
        });
        // On release, cancel, outside touch or pointer-up, a downward move of more than 50 dp from
        // the press closes the panel. Example: one dp equals 3 px, press at 400, release at 580;
        // 180 / 3 = 60 > 50, so it closes. Returning false lets the touch reach the click
        // listener, so a plain tap still closes too, and any exception inside is ignored.
        v.findViewById(R.id.img_close).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                try {
                    final int action = event.getAction();
                    boolean up = ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) ||
                            (action == MotionEvent.ACTION_UP) ||
                            (action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_OUTSIDE);

                    if ((event.getAction() == MotionEvent.ACTION_DOWN)) {// начало
                        delta_swipe = event.getRawY();
                    }
                    // Pixels in one dp, used to turn the pixel distance into dp.
                    int initialTrashold = ((ActivityBase) getActivity()).toPixels(1.0F);

                    // закрытие по свайпу вниз
                    if (up && (event.getRawY() - delta_swipe) / initialTrashold > 50)
                        v.findViewById(R.id.img_close).performClick();

                } catch (Exception e) {
                }

                return false;
            }
        });
        EditText edt_comment = (EditText) v.findViewById(R.id.edt_comment);
        RadioGroup rg_yn = (RadioGroup) v.findViewById(R.id.rg_yn);
        RelativeLayout lay_att = (RelativeLayout) v.findViewById(R.id.lay_att);
        ((TextView) v.findViewById(R.id.txt_title)).setText(Title);

        if (RequestText != null && !RequestText.equals("") && !RequestText.equals("null"))
            ((TextView) v.findViewById(R.id.txt_rate)).setText(RequestText + "\n\nПодтвердите выполнение");

        v.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // passed is true unless rb_n is checked, so no selection counts as yes; the panel
                // closes even when the activity does not implement the listener.
                if (getActivity() instanceof OrderCloseListener) {
                    ((OrderCloseListener) getActivity()).SendConfirm(ReqId, rg_yn.getCheckedRadioButtonId() != R.id.rb_n, edt_comment.getText().toString(), Files);
                }
                // закрытие
                v.findViewById(R.id.img_close).performClick();
            }
        });
        // The attachment area is visible only while the no answer is checked.
        rg_yn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb_n)
                    lay_att.setVisibility(View.VISIBLE);
                else
                    lay_att.setVisibility(View.GONE);
            }
        });
        // Picking is left to the activity, which returns the chosen photo or file through addFile.
        v.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof OrderCloseListener) {
                    ((OrderCloseListener) getActivity()).getPicClick();
                }
            }
        });
        v.findViewById(R.id.btn_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof OrderCloseListener) {
                    ((OrderCloseListener) getActivity()).getFileClick();
                }
            }
        });

        // clear
        Files.clear();

        // Fonts are applied only when the host is an ActivityBase.
        if (getActivity() instanceof ActivityBase)
            ((ActivityBase) getActivity()).setFonts(v);

        return v;
    }

    // добавим файл
    public void addFile(FileItem fi) {
        // Needs the view to exist, since updateFiles reads it through getView.
        Files.add(fi);
        updateFiles();
    }

    // вывод файлов на экран
    private void updateFiles() {
        // Rebuilds the list from Files each time; with no files it hides the header and stops
        // before adding rows.
        View result;

        LinearLayout rt = (LinearLayout) getView().findViewById(R.id.lay_files);

        rt.removeAllViews();

        if (Files.size() > 0)
            getView().findViewById(R.id.txt_files).setVisibility(View.VISIBLE);
        else {
            getView().findViewById(R.id.txt_files).setVisibility(View.GONE);
            return;
        }

        ((TextView) getView().findViewById(R.id.txt_files)).setText(
                getActivity().getString(R.string.added_files, Files.size()));

        for (final FileItem fi : Files) {
            result = getActivity().getLayoutInflater().inflate(R.layout.file, rt, false);

            ((TextView) result.findViewById(R.id.name)).setText(fi.name);
            ((ImageView) result.findViewById(R.id.img)).setImageBitmap(fi.bitmap);

            // удаление
            result.findViewById(R.id.del).setVisibility(View.VISIBLE);
            // Removes this item from Files and redraws, which also updates the header count or
            // hides it.
            result.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Files.remove(fi);
                    updateFiles();
                }
            });
            // открытие файла
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Content URIs are passed whole and other URIs by their path; a URI without a
                    // scheme opens nothing, and a file with no URI shows its bitmap instead.
                    if (fi.uri != null && !fi.uri.toString().equals("")) {
                        if (fi.uri.getScheme() != null) {
                            if (fi.uri.getScheme().equals("content"))
                                OpenFile(fi.uri.toString(), fi);
                            else
                                OpenFile(fi.uri.getPath(), fi);
                        }
                    } else {
                        ((ActivityBase) getActivity()).OpenBitmap(fi.bitmap);
                    }
                }
            });

            rt.addView(result);
        }
    }

    // открыть файл на устройстве
    void OpenFile(String uri, FileItem fi) {
        ((ActivityBase) getActivity()).OpenFile(fi.type, uri);
    }

}
