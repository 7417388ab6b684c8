/*
 * A search bar built from an inflated layout with a back button, an EditText, a clear button, a
 * divider and a search icon. A TextWatcher updates the clear button, divider and icon after each
 * change and forwards the text to the SearchListener. The search icon and the keyboard's editor
 * action both send onSearch. setSearchText writes text from code and uses the suppressChange flag
 * to hold back the next listener notification, and each listener call is skipped while no listener
 * is set.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;

import unnamed.CommonUtils;
import unnamed.VectorDrawableUtils;

public class SearchBannerView extends FrameLayout {

    private EditText searchEdit;
    private View clearButton;
    private ImageView searchIcon;
    private View divider;
    private SearchListener listener;
    // 为 false 时，下一次文本变化不通知监听器，之后恢复为 true
    private boolean suppressChange = true;

    public SearchBannerView(Context context) {
        super(context);
        initViews(context);
    }

    public SearchBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.search_banner_view, this);
        View backBtn = findViewById(R.id.back);
        searchEdit = (EditText) findViewById(R.id.edit);
        searchIcon = (ImageView) findViewById(R.id.search);
        clearButton = findViewById(R.id.delete);
        divider = findViewById(R.id.divider);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for each change, including those made by setSearchText and by the clear
                // button, so the clear state follows the field's content.
                boolean isFilled = !s.toString().isEmpty();
                updateClearState(isFilled);
                // The next change after setSearchText is swallowed and the flag reset, so text set
                // in code does not reach onTextChanged.
                if (!suppressChange) {
                    suppressChange = true;
                } else {
                    if (listener != null) {
                        listener.onTextChanged(s.toString());
                    }
                }
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearch(searchEdit.getText().toString());
                }
                CommonUtils.hideKeyboard(searchEdit);
            }
        });

        // Fires for any action id and returns true to consume it. callOnClick invokes the icon's
        // listener directly, even when updateClearState has disabled the icon, so an empty field
        // still reaches onSearch this way.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchIcon.callOnClick();
                return true;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field reports an empty string through onTextChanged unless a
                // setSearchText suppression is still pending.
                searchEdit.setText("");
                CommonUtils.showKeyboard(searchEdit);
            }
        });
        // Starts in the empty state before any text is typed.
        updateClearState(false);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the clear button and divider's space in the layout. A disabled
     * icon ignores taps, so tapping it on an empty field sends no onSearch.
     */
    private void updateClearState(boolean filled) {
        if (filled) {
            clearButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);
        }
        searchIcon.setEnabled(filled);
        if (filled) {
            searchIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_search, R.color.ColorIconPrimary));
        } else {
            searchIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_search, R.color.ColorIconSecondary));
        }
    }

    public void setSearchListener(SearchListener searchListener) {
        this.listener = searchListener;
    }

    public void setSearchHint(String hint) {
        searchEdit.setHint(hint);
    }

    /**
     * 设置搜索文本,若文本为空则唤起IME,否则收起IME
     */
    public void setSearchText(String text) {
        // Set before setText so that the afterTextChanged it triggers is the one held back.
        suppressChange = false;
        if (TextUtils.isEmpty(text)) {
            searchEdit.setText("");
            CommonUtils.showKeyboard(searchEdit);
        } else {
            searchEdit.setText(text);
            // Moves the cursor to the end of the new text.
            searchEdit.setSelection(searchEdit.getText().length());
            CommonUtils.hideKeyboard(searchEdit);
        }
    }

    /**
     * Back taps, typed or cleared text, and searches from the icon or the editor action are each
     * reported here.
     */
    public interface SearchListener {
        void onBack();

        void onTextChanged(String text);

        void onSearch(String text);
    }

}
