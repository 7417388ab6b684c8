/*
 * Lets the user edit a team's description. onCreate reads the team id and the current text from
 * the intent extras and fills an EditText. A TextWatcher keeps the app-bar save button and a
 * character-count hint in step with every edit. Tapping save runs saveDesc, which validates the
 * text and finishes at once when the trimmed text equals the original. Otherwise it sends the text
 * as the "intro" property through modifyTeamInfo and, on a zero retCode, returns it to the caller
 * under the "desc" extra with RESULT_OK.
 */
package com.netease.bluebox.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.team.bean.ResponseModifyTeam;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.SilentErrorReporter;
import unnamed.CommonUtils;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class EditTeamDescActivity extends SecondaryBaseActivity {

    /**
     * Read from the "id" extra and used only as the target of the modifyTeamInfo call in saveDesc.
     */
    private int teamId;
    /**
     * Compared with the trimmed edit text in saveDesc, so edits that differ only by surrounding
     * whitespace count as unchanged and close without a request.
     */
    private String originalDesc; // 原始的简介

    private TextView countHintView;
    private EditText contentEdit;



    @Override
    public String getPageName() {
        return "EditTeamDescActivity";
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The window flags are changed before super.onCreate and setContentView, so the window is
        // already non-fullscreen when the layout is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        // Both "id" and "desc" are expected. originalDesc is used later for setSelection and
        // equals, so the caller must pass a description string.
        Bundle bundle = getIntent().getExtras();
        teamId = bundle.getInt( "id" );
        originalDesc = bundle.getString( "desc" );


        setContentView(R.layout.activity_edit_team_desc);
        
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "简介",
                null,
                null,
                null,
                "保存");
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        appBarTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDesc();
            }
        });


        contentEdit = (EditText) findViewById( R.id.content );
        countHintView = (TextView) findViewById( R.id.count_hint_textview );
        // The watcher runs after each change, so the save button state and the count hint are
        // always recomputed from the full current text, not from the change range.
        contentEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }




            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }




            @Override
            public void afterTextChanged(Editable s) {
                updateSaveState(s.toString());
                updateCountHint();
            }
        });
        // The text is set after the watcher is registered, so this call also fires
        // afterTextChanged and sets the initial save-button state and count hint for the prefilled
        // text.
        contentEdit.setText(originalDesc);
        // Puts the cursor at the end of the prefilled description.
        contentEdit.setSelection(originalDesc.length());
    }




    /**
     * Enables save only when CommonUtils.isEmpty reports the text non-empty, and shows it in an
     * active or muted colour to match.
     */
    private void updateSaveState(String text) {
        boolean enable = !CommonUtils.isEmpty(text);
        // The button is touched only when its enabled state actually flips, so typing inside an
        // already valid text does not reset the colour on every keystroke.
        if(appBarTextBtn.isEnabled() != enable) {
            appBarTextBtn.setEnabled(enable);
            if(enable) {
                appBarTextBtn.setTextColor(getResources().getColor(R.color.new_color_5));
            } else {
                appBarTextBtn.setTextColor(getResources().getColor(R.color.ColorButtonTextSub));
            }
        }
    }




    /**
     * Shows nothing below 130 characters, the remaining allowance from 130 to 150 characters, and
     * the excess above 150. Only the number in the message is coloured.
     */
    private void updateCountHint() {
        String text = contentEdit.getText().toString();
        if(text.length() < 130) {
            countHintView.setText("");
        } else if(text.length() <= 150) {
            String str;
            int remainCount = 150 - text.length();
            str = "还可输入" + remainCount + "个字";
            SpannableString sp = new SpannableString( str );
            int color = getResources().getColor( R.color.new_color_5 );

            ForegroundColorSpan colorSpan = new ForegroundColorSpan( color );
            int count = "还可输入".length();
            // The span's end is the prefix length plus the digit count of the number, so two-digit
            // and one-digit counts are both fully coloured.
            sp.setSpan( colorSpan, count, String.valueOf( remainCount ).length() + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
            countHintView.setText( sp );

        }else {
            String str;
            // For example, 153 characters gives overCount 3 and a red span from index 4 to 5 over
            // the single digit.
            int overCount = text.length() - 150;
            str = "超出字数" + overCount + "个字";
            SpannableString sp = new SpannableString( str );
            int color = getResources().getColor( R.color.red );

            ForegroundColorSpan colorSpan = new ForegroundColorSpan( color );
            int count = "超出字数".length();
            sp.setSpan( colorSpan, count, String.valueOf( overCount ).length() + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
            countHintView.setText( sp );
        }
    }




    /**
     * Checks run in a fixed order: empty text, then more than 150 characters, then whitespace-only
     * text, then no change. Only text that passes all four reaches the server.
     */
    private void saveDesc() {
        String desc = contentEdit.getText().toString();

        // Empty input only shows a required-field hint and opens the keyboard on the edit box. No
        // request is made.
        if(desc.isEmpty()){
            contentEdit.setHint( "简介为必填项" );
            contentEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
            inputMethodManager.showSoftInput( contentEdit, 0 );
            return;
        }
        // The 150 limit is checked on the untrimmed text, the same length the count hint shows, so
        // the user sees a consistent limit.
        if( desc.length() > 150 ){
            ToastUtils.showToast( this, "简介超出字数上限，请重新输入" );
            contentEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
            inputMethodManager.showSoftInput( contentEdit, 0 );
            contentEdit.setSelection( desc.length() );
            return;
        }
        // Whitespace-only text is cleared so the hint becomes visible. Only the trimmed text is
        // ever compared or sent.
        final String trimedDesc = desc.trim();
        if( trimedDesc.isEmpty() ) {
            contentEdit.setText( "" );
            contentEdit.setHint( "请输入有效的简介" );
            contentEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
            inputMethodManager.showSoftInput( contentEdit, 0 );
            return;
        }
        // 如果没做修改，直接退出
        if(originalDesc.equals( trimedDesc )){
            // No request is needed when nothing changed, and no result is set, so the caller sees
            // the default cancelled result.
            finish();
            return;
        }

        // 提交服务器
        Request putReq = new Request();
        // The trimmed text goes under the "intro" key, while the caller later receives it under
        // "desc".
        putReq.addProperties("intro", trimedDesc);
        // The request runs on the io scheduler and its result is delivered on the main thread.
        // Both callbacks close the loading view that is shown below.
        ApiService.getInstance().api.modifyTeamInfo(
                teamId, putReq)
                .subscribeOn( Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn( AndroidSchedulers.mainThread())
                .compose( bindToLifecycle() )
                .subscribe( new Action1<ResponseModifyTeam>() {
                    @Override
                    public void call(ResponseModifyTeam responseModifyTeam) {
                        handleModifyResult( responseModifyTeam );
                    }




                    public void handleModifyResult(ResponseModifyTeam res){
                        closeLoadingView();
                        // A zero retCode means success. The activity returns the trimmed text with
                        // RESULT_OK and closes. Any other code keeps the editor open and shows the
                        // server's errorDesc.
                        if(res.retCode == 0){
                            Intent intent = new Intent();
                            intent.putExtra( "desc", trimedDesc );
                            setResult( Activity.RESULT_OK, intent );
                            finish();
                        }else{
                            ToastUtils.showToast( EditTeamDescActivity.this , res.errorDesc);
                        }
                    }
                }, new SilentErrorReporter() {
                    // Errors reach this reporter instead of the success handler. They close the
                    // loading view and show a generic unknown-error toast, so the user can retry.
                    @Override
                    public void onCode(int retCode) {
                        closeLoadingView();
                        ToastUtils.showToast( EditTeamDescActivity.this , "未知错误");
                    }
                } );

        // The loading view is shown after subscribing. Results are posted to the main thread, so
        // they cannot arrive before this method returns and the view is up.
        showLoadingView(null);
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        }


    }



}
