/*
 * Draws and controls the request form for ReqItemActivity, reading its shared fields through ctx.
 * Binding switches the inputs between editable and read-only, and setAnswer shows the server's
 * answer only when it is non-empty. updateFiles rebuilds the attachment list from the activity's
 * Files and lets each row be opened or removed. selectTypeDlg builds a two-level picker from the
 * activity's Types, and a pick goes through setType, which stores the type on the activity,
 * updates the button, shows the type's comment if it has one and closes the picker.
 */
package ru.telrolio.mod_request;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class ReqItemView extends BaseViewLayer {

    protected ReqItemView (ActivitySubjectArea Ctx) {
        super(Ctx);
    }

    View getLoad(){return MainView_2.findViewById(R.id.load_wait);}

    View getLoadFile() { return  MainView_2.findViewById(R.id.load_file);}

    /**
     * The phone watcher ties edt_phone to its mask view. In read-only mode the photo, file and
     * send buttons are hidden and the answer is refreshed, while in edit mode they are shown with
     * the send label.
     */
    void Binding(boolean disableInput){
        TextHandler.addPhoneNumberWatcher(MainView_2.findViewById(R.id.edt_phone), MainView_2.findViewById(R.id.edt_phone_mask));

        MainView_2.findViewById(R.id.edt_name).setEnabled(!disableInput);
        MainView_2.findViewById(R.id.edt_phone).setEnabled(!disableInput);
        MainView_2.findViewById(R.id.edt_phone_mask).setEnabled(!disableInput);
        MainView_2.findViewById(R.id.btn_type).setEnabled(!disableInput);
        MainView_2.findViewById(R.id.edt_text).setEnabled(!disableInput);

        if (disableInput) {
            MainView_2.findViewById(R.id.btn_photo).setVisibility(View.GONE);
            MainView_2.findViewById(R.id.btn_file).setVisibility(View.GONE);

            ((TextView) MainView_2.findViewById(R.id.btn_send)).setText("Повторить");
            MainView_2.findViewById(R.id.btn_send).setVisibility(View.GONE);
        }
        else {
            MainView_2.findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
            MainView_2.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);

            ((TextView) MainView_2.findViewById(R.id.btn_send)).setText("Отправить");
            MainView_2.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
        }

        if (disableInput) {
            setAnswer();
        }
    }

    /**
     * True only when a request is loaded and its answer is neither null nor empty.
     */
    boolean hasAnswer(){return ctx != null && ((ReqItemActivity) ctx).CurReq != null && ((ReqItemActivity) ctx).CurReq.answer!= null
            && !((ReqItemActivity) ctx).CurReq.answer.equals("");}

    boolean hasRateComment(){return false;}

    void setAnswer(){
        if (hasAnswer()) {
            MainView_2.findViewById(R.id.txt_answer).setVisibility(View.VISIBLE);
            MainView_2.findViewById(R.id.edt_answer).setVisibility(View.VISIBLE);

            ((TextView)MainView_2.findViewById(R.id.edt_answer)).setText(((ReqItemActivity)ctx).CurReq.answer);
        }
        else {
            MainView_2.findViewById(R.id.txt_answer).setVisibility(View.GONE);
            MainView_2.findViewById(R.id.edt_answer).setVisibility(View.GONE);
        }
    }

    /**
     * Hides all rating views first so stale ones disappear. The rate comment views come back only
     * when hasRateComment is true, and it returns false here, so they stay hidden.
     */
    void updRate(){

        // скроем отзыв, если он был
        MainView_2.findViewById(R.id.txt_rate).setVisibility(View.GONE);
        MainView_2.findViewById(R.id.edt_rate).setVisibility(View.GONE);

        MainView_2.findViewById(R.id.rating_click).setVisibility(View.GONE);

        MainView_2.findViewById(R.id.txt_rate_comment).setVisibility(View.GONE);
        MainView_2.findViewById(R.id.edt_rate_comment).setVisibility(View.GONE);

        // Покажем отзыв, если нужно
        if (hasAnswer()) {
            if (hasRateComment()) {
                MainView_2.findViewById(R.id.txt_rate_comment).setVisibility(View.VISIBLE);
                MainView_2.findViewById(R.id.edt_rate_comment).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the container before adding rows, so repeated calls never duplicate rows. An empty
     * Files list hides the header. Otherwise the header shows the count through the added_files
     * string.
     */
    void updateFiles() {

        LinearLayout lay =  MainView_2.findViewById(R.id.lay_files);
        lay.removeAllViews();

        if (((ReqItemActivity)ctx).Files.size() > 0) {
            MainView_2.findViewById(R.id.txt_files).setVisibility(View.VISIBLE);
            ((TextView)MainView_2.findViewById(R.id.txt_files)).setText(ctx.getString(R.string.added_files, ((ReqItemActivity)ctx).Files.size()));

            for(final FileItem fi: ((ReqItemActivity)ctx).Files){
                View tmp = ctx.getLayoutInflater().inflate(R.layout.file, lay, false);
                ((TextView) tmp.findViewById(R.id.name)).setText(fi.name);
                ((ImageView) tmp.findViewById(R.id.img)).setImageBitmap(fi.bitmap);

                // In read-only mode the delete icon is INVISIBLE rather than GONE, so rows keep
                // the same layout.
                if (((ReqItemActivity)ctx).ReadOnly)
                    tmp.findViewById(R.id.del).setVisibility(View.INVISIBLE);
                else
                    tmp.findViewById(R.id.del).setVisibility(View.VISIBLE);

                tmp.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReqItemActivity)ctx).Files.remove(fi);
                        // Rebuilding after removal also updates the count in the header.
                        updateFiles();
                    }
                });

                tmp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items without a uri are camera bitmaps and open as an image. A "content"
                        // uri is passed whole, any other scheme passes only its path, and a uri
                        // without a scheme does nothing.
                        if (fi.uri == null || fi.uri.toString().equals(""))
                            ctx.OpenBitmap(fi.bitmap);
                        else if (fi.uri.getScheme() != null){
                            if (fi.uri.getScheme().equals("content"))
                                OpenFile(fi.uri.toString(), fi);
                            else
                                OpenFile(fi.uri.getPath(), fi);
                        }
                    }
                });

                lay.addView(tmp);
            }
        }
        else
            MainView_2.findViewById(R.id.txt_files).setVisibility(View.GONE);
    }

    void OpenFile(String path, FileItem fi) {
            ctx.OpenFile(fi.type, path);
    }

    void  scrollDown() {
        ((ScrollView)MainView_2.findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Kept so that setType can close the picker once a type is chosen.
     */
    AlertDialog typeDlg;

    /**
     * Types with an empty parentId become groups. A child belongs to a group when its parentId
     * equals the group's Description, not its id. For example, a type with parentId "A" lands
     * under the group whose Description is "A". Every group and child map carries the type's id
     * for selection.
     */
    void selectTypeDlg() {
        AlertDialog.Builder AddOrgAlert = new AlertDialog.Builder(ctx);
        AddOrgAlert.setTitle("Тема обращения");

        ExpandableListView exListView = new ExpandableListView(ctx);

        ArrayList<Map<String, String>> groupData = new ArrayList<>();

        for (ReqType type_ : ((ReqItemActivity)ctx).Types)
            if (type_.parentId.equals("")) {
                Map<String, String> m;
                m = new HashMap<>();
                m.put("groupName", type_.Description);
                m.put("id", type_.id);
                groupData.add(m);
            }
        String groupFrom[] = new String[] {"groupName"};
        int groupTo[] = new int[] {android.R.id.text1};

        ArrayList<ArrayList<Map<String, String>>> childData = new ArrayList<>();
        for (Map<String, String> group : groupData){
            ArrayList<Map<String, String>> childDataItem = new ArrayList<>();
            for (ReqType type_ : ((ReqItemActivity)ctx).Types)
                if (!type_.parentId.equals("") && type_.parentId.equals(group.get("groupName"))){
                    Map<String, String> m = new HashMap<>();
                    m.put("monthName", type_.Description);
                    m.put("id", type_.id);
                    childDataItem.add(m);
                }
            childData.add(childDataItem);
        }

        String childFrom[] = new String[] {"monthName"};
        int childTo[] = new int[] {android.R.id.text1};

        final SimpleExpandableListAdapter ela = new SimpleExpandableListAdapter(
                ctx,
                groupData,
                R.layout.arr_item_g,
                groupFrom,
                groupTo,
                childData,
                R.layout.arr_item_c,
                childFrom,
                childTo );

        exListView.setAdapter(ela);
        exListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Map<String, String> m = (Map<String, String>)ela.getChild(groupPosition, childPosition);

            if (m != null)
                return setType(m.get("id"));

            return false;
        });
        // If the group's id matches a type, returning true consumes the click and the group is
        // taken as the selection without expanding. Otherwise false lets the group expand to show
        // its children.
        exListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            Map<String, String> m = (Map<String, String>)ela.getGroup(groupPosition);

            if (m != null)
                return setType(m.get("id"));

            return false;
        });

        AddOrgAlert.setView(exListView);

        AddOrgAlert.setCancelable(true);
        typeDlg = AddOrgAlert.show();
    }


    /**
     * Searches Types by id. CurType is set before showCommentDialog because that dialog reads the
     * comment from CurType. Returns false for a null, empty or unknown id.
     */
    private boolean setType(String id){
        if (id != null && !id.equals("")){
            for (ReqType type_ : ((ReqItemActivity)ctx).Types)
                if (type_.id.equals(id)){
                    ((ReqItemActivity) ctx).CurType = type_;

                    if (type_.comment != null && !type_.comment.equals(""))
                        showCommentDialog();

                    ((TextView)MainView_2.findViewById(R.id.btn_type)).setText(type_.ViewName);
                    if(typeDlg!=null)
                        typeDlg.dismiss();

                    return true;
                }
        }
        return false;
    }

    private void showCommentDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
                .setTitle("Комментарий")
                .setMessage(((ReqItemActivity)ctx).CurType.comment)
                .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create();
        builder.show();
    }
}
