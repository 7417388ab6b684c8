/*
 * Edits one of three team labels: the team name, the admin title or the creator title. The label
 * is chosen by which intent extra the caller supplied. onCreate picks the mode, sets the matching
 * title, intro text, hint and length limit, and prefills the EditText. A TextWatcher keeps the
 * save button and a clear button in step with the text. submit validates and trims the input,
 * finishes when nothing changed, and otherwise sends the value under a mode-specific property
 * through modifyTeamInfo. On success it returns the value under the same extra key the caller
 * used.
 */
package com.netease.bluebox.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

public class EditTeamNameActivity extends SecondaryBaseActivity {

	private int teamId;
	/**
	 * Holds the value to edit. It is also the baseline that submit compares with to skip unchanged
	 * saves.
	 */
	private String currentName;
	/**
	 * 1 for team name, 2 for admin title, 3 for creator title. It drives the title, hint, length
	 * filter, request property and result extra key.
	 */
	private int nameType;

	private ImageView clearButton;
	private EditText nameEdit;
	private TextView introView;


	@Override
	protected String getPageName() {
		return "EditTeamNameActivity";
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		teamId = bundle.getInt( "id" );
		// currentName is still null on this first check, so "name" is always tried first.
		// "admin_name" and then "creator_name" are used only when the earlier extra is absent, and
		// the last one found sets nameType.
		if( currentName == null ){
			nameType = 1;
			currentName = bundle.getString( "name" );
		}
		if( currentName == null ){
			nameType = 2;
			currentName = bundle.getString( "admin_name" );
		}
		if( currentName == null ){
			nameType = 3;
			currentName = bundle.getString( "creator_name" );
		}
		if(currentName == null) {
			finish();
		}


		setContentView(R.layout.activity_edit_team_name);

		String title;
		if(nameType == 1){
			title = "修改小组名字";
		}else if( nameType == 2 ){
			title = "修改管理员称号";
		}else{
			title = "修改创建者称号";
		}

		initAppBar(R.id.appbar,
				VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
				title,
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
				submit();
			}
		});

		clearButton = (ImageView) findViewById( R.id.edit_name_delete );
		nameEdit = (EditText) findViewById( R.id.edit_name );

		introView = (TextView) findViewById( R.id.edit_name_intro );

		if( nameType == 1 ){
			introView.setText( "好的小组名称能吸引更多的人~" );
		}else if( nameType == 2 ){
			introView.setText( "管理员称号将在评论处展示" );
		}else{
			introView.setText( "创建者称号将在评论处展示" );
		}
		// Team names are capped at 7 characters and both titles at 4 by an InputFilter, so longer
		// input is cut off while typing rather than rejected on save.
		if( nameType == 1 ){
			nameEdit.setHint("小组名字（7个字）");
			nameEdit.setFilters( new InputFilter[]{new InputFilter.LengthFilter(7)} );
		}else if(nameType == 2 ){
			nameEdit.setHint("管理员称号（4个字）");
			nameEdit.setFilters( new InputFilter[]{new InputFilter.LengthFilter(4)} );
		}else{
			nameEdit.setHint("创建者称号（4个字）");
			nameEdit.setFilters( new InputFilter[]{new InputFilter.LengthFilter(4)} );
		}
		// Only afterTextChanged does work. It refreshes the clear button and the save button from
		// the whole current text.
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}




			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}




			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState(s.toString());
			}
		});
		// The text is set after the watcher is attached, so the initial clear-button visibility
		// and save state are computed for the prefilled value. The cursor is then moved to its
		// end.
		nameEdit.setText(currentName);
		nameEdit.setSelection(nameEdit.length());
		clearButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also runs the watcher, which hides the clear button and
				// disables save. The explicit GONE here repeats that result.
				nameEdit.setText("");
				clearButton.setVisibility( View.GONE );
			}
		} );

	}




	/**
	 * The clear button is shown only for non-empty text. The save button uses the same enable and
	 * colour rule as the description editor and is touched only when its state changes.
	 */
	private void updateSaveState( String text ) {
		boolean isEmpty = CommonUtils.isEmpty(text);
		if(isEmpty){
			clearButton.setVisibility( View.GONE );
		}
		else{
			clearButton.setVisibility( View.VISIBLE );
		}
		boolean enable = !isEmpty;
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
	 * Empty or whitespace-only input gives feedback only in team-name mode. For the two title
	 * modes submit just returns without a message or request.
	 */
	private void submit(){
		String name = nameEdit.getText().toString();

		if(name.isEmpty()){
			if(nameType == 1){
				introView.setHint( "小组名称为必填项" );
				nameEdit.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMethodManager.showSoftInput( nameEdit, 0 );
			}
			return;
		}
		// The trimmed value is what gets compared, sent and returned, so leading and trailing
		// spaces are never saved.
		final String trimmedName = name.trim();
		if( trimmedName.isEmpty() ) {
			if(nameType == 1){
				nameEdit.setText( "" );
				introView.setText( "请输入有效的小组名称" );
				nameEdit.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMethodManager.showSoftInput( nameEdit, 0 );
			}
			return;
		}
		// 如果没做修改，直接退出
		if(currentName.equals( trimmedName )){
			finish();
			return;
		}

		// 提交服务器
		Request putReq = new Request();
		// The property key depends on the mode: name, admin_title or owner_title.
		if( nameType == 1 ) {
			putReq.addProperties("name", trimmedName);
		}else if( nameType == 2 ){
			putReq.addProperties("admin_title", trimmedName);
		}else if( nameType == 3 ){
			putReq.addProperties("owner_title", trimmedName);
		}
		// The request runs on the io scheduler and the result arrives on the main thread, where
		// the loading view shown below is closed in both callbacks.
		ApiService.getInstance().api.modifyTeamInfo(
				teamId, putReq)
				.subscribeOn( Schedulers.io())
				.unsubscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose( bindToLifecycle() )
				.subscribe(new Action1<ResponseModifyTeam>() {
					@Override
					public void call(ResponseModifyTeam responseModifyTeam) {
						handleModifyResult(responseModifyTeam);
					}




					public void handleModifyResult(ResponseModifyTeam res){
						closeLoadingView();
						// On a zero retCode the result extra key mirrors the key the caller passed
						// in: name, admin_name or creator_name. A caller can read back the same
						// key it sent.
						if(res.retCode == 0){
							Intent intent = new Intent();
							if( nameType == 1 ) {
								intent.putExtra("name", trimmedName);
							}else if( nameType == 2 ){
								intent.putExtra("admin_name", trimmedName);
							}else if( nameType == 3 ){
								intent.putExtra("creator_name", trimmedName);
							}
							setResult( Activity.RESULT_OK, intent );
							finish();
						}else{
							ToastUtils.showToast( EditTeamNameActivity.this , res.errorDesc);
						}
					}
				}, new SilentErrorReporter() {
					// Transport or reporting errors close the loading view and show a generic
					// toast, leaving the editor open for another try.
					@Override
					public void onCode(int retCode) {
						closeLoadingView();
						ToastUtils.showToast( EditTeamNameActivity.this , "未知错误");
					}
				} );

		// Shown after subscribing. Main-thread delivery means the callbacks that close it run only
		// after this method returns.
		showLoadingView(null);
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		}

	}
}
