/*
 * Builds and shows app-styled alert dialogs from inflated layouts rather than the platform's stock
 * buttons. Each show method inflates a layout, wraps it in an AlertDialog and shows it. It then
 * fills text and wires click handlers on the already-shown views. Each button dismisses the dialog
 * and then forwards to the caller's listener, except in the list dialog, which forwards first. The
 * message, two-button and titled variants do nothing when the content or context is null, while
 * the list variant returns null when given no items.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.KzTextView;

import java.util.List;

public class DialogHelper {

    /**
     * Single-button dialog with the layout's default button label, cancelable by back or outside
     * touch, and no click callback.
     */
    public static void showMessageDialog(String message, Context context) {
        showCustomDialog(message, null, true, context, null);
    }

    /**
     * Same as above, but runs the listener after the button has dismissed the dialog.
     */
    public static void showMessageDialog(String message, Context context, View.OnClickListener listener) {
        showCustomDialog(message, null, true, context, listener);
    }

    /**
     * Shows the single-button form of dialog_custom by hiding the paired-button group and showing
     * the single button. A null cancelBtn keeps whatever label the layout gives that button, and
     * cancelable controls back-key and outside-touch dismissal.
     */
    public static void showCustomDialog(String message, String cancelBtn, boolean cancelable, Context context, final View.OnClickListener listener) {
        if (message == null || context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        // The views filled below belong to dialogLayout, which is the shown dialog's content, so
        // setting text after show() still updates the screen.
        dialog.show();
        KzTextView content = (KzTextView) dialogLayout.findViewById(R.id.dialog_content);
        content.setText(message);

        dialogLayout.findViewById(R.id.dialog_btns_group).setVisibility(View.GONE);

        KzTextView tvCancel = (KzTextView) dialogLayout.findViewById(R.id.dialog_single_btn);
        if (cancelBtn != null) {
            tvCancel.setText(cancelBtn);
        }
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the dialog is already closed even if the
                // listener throws.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Uses the two-button layout. The listener goes on the positive button, the negative button
     * only dismisses, and both buttons keep the layout's default labels.
     */
    public static void showSingleButtonDialog(String message, Context context, View.OnClickListener listener) {
        showTwoButtonDialog(context, message, null, listener, null, null, true);
    }

    /**
     * Two-button form of dialog_custom. A null okBtn or cancelBtn keeps the layout's label, and a
     * null listener makes that button only dismiss.
     */
    public static void showTwoButtonDialog(Context context, String content, String okBtn,
                                           final View.OnClickListener listenerOk,
                                           String cancelBtn,
                                           final View.OnClickListener listenerCancel,
                                           boolean cancelable) {

        if (content == null || context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

        builder.setView(dialogLayout);
        builder.setCancelable(cancelable);

        final AlertDialog dialog = builder.create();
        dialog.show();

        KzTextView tvContent = (KzTextView) dialogLayout.findViewById(R.id.dialog_content);
        if (tvContent != null) {
            tvContent.setText(content);
        }

        // The single button shares this layout with the paired buttons, so it is hidden and the
        // group is made visible to switch forms.
        KzTextView tvOk = (KzTextView) dialogLayout.findViewById(R.id.dialog_single_btn);
        if (tvOk != null) {
            tvOk.setVisibility(View.GONE);
        }

        dialogLayout.findViewById(R.id.dialog_btns_group).setVisibility(View.VISIBLE);

        KzTextView tvOKNew = (KzTextView) dialogLayout.findViewById(R.id.dialog_positive_btn);
        if (okBtn != null) {
            tvOKNew.setText(okBtn);
        }
        tvOKNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listenerOk != null) {
                    listenerOk.onClick(v);
                }
            }
        });

        KzTextView tvCancelNew = (KzTextView) dialogLayout.findViewById(R.id.dialog_negative_btn);
        if (cancelBtn != null) {
            tvCancelNew.setText(cancelBtn);
        }
        tvCancelNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listenerCancel != null) {
                    listenerCancel.onClick(v);
                }
            }
        });

    }

    // gravity used for the content text view
    public static void showTitledDialog(Context context,String title,String content,int gravity,
                                        String okBtn, final View.OnClickListener listenerOk,
                                        String cancelBtn, final View.OnClickListener listenerCancel,
                                        boolean cancelable,
                                        DialogInterface.OnCancelListener onCancelListener) {

        // Same two-button wiring as showTwoButtonDialog, but with the dialog_custom_title layout
        // and a title row. The title is passed to setText even when null.
        if (content == null || context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_title, null);

        builder.setView(dialogLayout);
        builder.setCancelable(cancelable);

        final AlertDialog dialog = builder.create();
        // The cancel listener fires on back or outside-touch cancellation, which needs cancelable
        // true. It does not fire when a button calls dismiss().
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        dialog.show();

        KzTextView tvTitle = (KzTextView) dialogLayout.findViewById(R.id.dialog_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        KzTextView tvContent = (KzTextView) dialogLayout.findViewById(R.id.dialog_content);
        if (tvContent != null) {
            tvContent.setText(content);
            // The gravity argument is applied unless it is horizontal centring.
            if(gravity != Gravity.CENTER_HORIZONTAL)
                tvContent.setGravity(gravity);
        }

        KzTextView tvOKNew = (KzTextView) dialogLayout.findViewById(R.id.dialog_positive_btn);
        if (okBtn != null) {
            tvOKNew.setText(okBtn);
        }
        tvOKNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listenerOk != null) {
                    listenerOk.onClick(v);
                }
            }
        });

        KzTextView tvCancelNew = (KzTextView) dialogLayout.findViewById(R.id.dialog_negative_btn);
        if (cancelBtn != null) {
            tvCancelNew.setText(cancelBtn);
        }
        tvCancelNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listenerCancel != null) {
                    listenerCancel.onClick(v);
                }
            }
        });
    }

    /**
     * Shows a list with one centred row per item. Tapping row i runs listeners.get(i), so
     * listeners needs at least as many entries as items, and a null entry makes that row only
     * close the dialog. An empty title hides the title view. Returns the shown dialog, or null
     * when items is null.
     */
    public static Dialog showListDialog(Context context,String title, List<String> items,
                                             final List<View.OnClickListener> listeners) {
        if (items == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_lists, null);
        builder.setView(dialogLayout);
        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        if(CommonUtils.isEmpty(title)){
            dialogTitle.setVisibility(View.GONE);
        }else{
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        }
        ListView lvPack = (ListView) dialogLayout.findViewById(R.id.dialog_pack_list);
        final Dialog listDialog = builder.create();
        ListDialogAdapter adapter;
        adapter = new ListDialogAdapter(items);
        lvPack.setAdapter(adapter);
        lvPack.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs the row's listener before dismissing, the reverse of the order used by the
                // button dialogs.
                View.OnClickListener listener = listeners.get(position);
                if (listener != null) {
                    listener.onClick(view);
                }
                listDialog.dismiss();
            }
        });
        listDialog.show();
        // After show(), the window width is fixed at 200dp converted to pixels, and the other
        // attributes are written back unchanged.
        Window dialogWindow = listDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = CommonUtils.dpToPxDefault(200); // 宽度
            dialogWindow.setAttributes(lp);
        }
        return listDialog;
    }


    /**
     * Adapter over the item strings. Positions double as item ids, matching the listener index
     * used in showListDialog.
     */
    static class ListDialogAdapter extends BaseAdapter {
        List<String> items;

        private ListDialogAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list gives an empty list view instead of an exception.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh row on every call and ignores convertView, so rows are never reused.
            // Each row is a centred text view that fills the list width and is 50dp tall.
            KzTextView textView = new KzTextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(textView.getResources().getColor(R.color.ColorTextNormal));// 字体颜色
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textView.getResources().getDimensionPixelSize(R.dimen.new_font_F));
	        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPxDefault(50)));	            textView.setText(items.get(position));
            return textView;
        }
    }



    /**
     * 应国家法规的要求，实名账号需要登陆之后才能进行下一步的操作
     */
    public static void showLoginRequiredDialog(final Activity activity) {
        // Fixed message and labels. The positive button opens LoginActivity from this activity,
        // the negative button only dismisses, and the dialog is cancelable.
        showTwoButtonDialog(activity,"应国家法规对于帐号实名的要求，进行下一步操作前，需要先完成登录",
                "登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginActivity.start(activity, 0, null);
                    }
                },
                "暂不登录", null, true);
    }

    /**
     * The positive button starts TeamIndexActivity for a result, so the outcome returns to this
     * activity's onActivityResult under requestCode. The negative button only dismisses.
     */
    public static void showJoinTeamDialog(final Activity activity, final int teamId, final int requestCode) {
        showTwoButtonDialog(activity,"加入小组后方可发表评论哟，若你已提交申请，请耐心等待下~",
                "前往加入", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TeamIndexActivity.startForResult(activity, teamId, requestCode);
                    }
                },
                "放弃评论", null,true);
    }

}
