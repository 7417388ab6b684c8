package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.netease.bluebox.R;
import com.netease.bluebox.im.SessionCustomization;
import com.netease.bluebox.im.actions.BaseAction;
import com.netease.bluebox.im.input.ActionsPagerAdapter;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * The input bar of a chat session: a text box with a send button, and a "more" button that opens
 * the grid of actions (picture, cards...). With input disabled the bar is hidden.
 */
public class InputPanel {
    private SessionParams container;
    private final List<BaseAction> actions;
    private SessionCustomization customization;

    private final View bottomLayout;
    private final EditText messageEditText;
    private final View sendButton;
    private final View moreButton;
    private final View actionsLayout;
    private final ViewPager actionsPager;
    private boolean actionsInited;

    public InputPanel(SessionParams container, View rootView, List<BaseAction> actions, boolean inputEnabled, boolean isChatRoom) {
        this.container = container;
        this.actions = actions;

        bottomLayout = rootView.findViewById(R.id.messageActivityBottomLayout);
        messageEditText = (EditText) rootView.findViewById(R.id.editTextMessage);
        sendButton = rootView.findViewById(R.id.buttonSendMessage);
        moreButton = rootView.findViewById(R.id.buttonMore);
        actionsLayout = rootView.findViewById(R.id.actionsLayout);
        actionsPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        for (int i = 0; i < actions.size(); i++) {
            actions.get(i).setIndex(i);
            actions.get(i).setContainer(container);
        }

        bottomLayout.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextMessageSend();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionPanel();
            }
        });
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    actionsLayout.setVisibility(View.GONE);
                }
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        updateSendButton();
        actionsLayout.setVisibility(View.GONE);
    }

    public void setCustomization(SessionCustomization customization) {
        this.customization = customization;
    }

    public void reload(SessionParams container, SessionCustomization customization) {
        this.container = container;
        setCustomization(customization);
        for (BaseAction action : actions) {
            action.setContainer(container);
        }
    }

    public void onPause() {
        hideInputMethod();
    }

    /** Closes the keyboard and the action grid. */
    public void collapse(boolean immediately) {
        hideInputMethod();
        actionsLayout.setVisibility(View.GONE);
    }

    /**
     * A result of an activity an action started (see BaseAction.makeRequestCode) goes back to that
     * action with its own code; other results and cancelled ones are not the panel's.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        int index = (requestCode >> 8) - 1;
        if (index >= 0 && index < actions.size()) {
            actions.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
        }
    }

    private void onTextMessageSend() {
        String text = messageEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        IMMessage message = MessageBuilder.createTextMessage(container.sessionId, container.sessionType, text);
        if (container.callback.sendMessage(message)) {
            messageEditText.setText("");
        }
    }

    private void toggleActionPanel() {
        if (actionsLayout.getVisibility() == View.VISIBLE) {
            actionsLayout.setVisibility(View.GONE);
            return;
        }
        if (!actionsInited) {
            actionsPager.setAdapter(new ActionsPagerAdapter(actionsPager, actions));
            actionsInited = true;
        }
        hideInputMethod();
        messageEditText.clearFocus();
        actionsLayout.setVisibility(View.VISIBLE);
    }

    private void updateSendButton() {
        boolean hasText = !TextUtils.isEmpty(messageEditText.getText().toString().trim());
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(hasText || actions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) messageEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }
}
