/*
 * Rebuilds the chat list from the IM user infos. Each account not of a tabbed notice type gets one
 * asynchronous query for its newest message, and each answer is appended to lastMessages before
 * the list is resorted and redrawn. A rebuild runs on every resume and whenever the IM client
 * delivers messages, through the observer registered in onCreate and removed in onDestroy.
 * lastMessages is shared by the reload, the query callbacks and the adapter; the observer posts
 * its reload to the UI thread.
 */
package com.netease.bluebox.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.im.P2PMessageActivity;
import com.netease.bluebox.view.KzBlankView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.DateFormatter;
import unnamed.IMManager;
import unnamed.MessageTypes;

/**
 * The notices and chats: one row per IM account the user has messages with (the comment, like and
 * life-extend accounts have their own tabs), newest first, showing the latest message. A row
 * opens that chat.
 */
public class NewNoticeFragment extends BaseFragment {
    /**
     * The newest message of each account answered so far; the adapter's rows are exactly this
     * list, in order.
     */
    private final List<IMMessage> lastMessages = new ArrayList<>();
    private final SessionAdapter adapter = new SessionAdapter();
    /**
     * Null until onCreateView runs, so showSessions checks it before use.
     */
    private KzBlankView emptyView;

    @Override
    public String getPageName() {
        return "Notice";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than with the view so it lasts as long as the fragment; the
        // matching unregister in onDestroy stops the SDK from calling a destroyed fragment.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveObserver, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_fragment, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        view.setBackgroundResource(R.color.ColorBgActivity);
        emptyView = (KzBlankView) view.findViewById(R.id.empty);
        emptyView.setImageDrawableId(R.drawable.blankpage05);
        emptyView.setText("暂无消息");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the page comes back, so chats read or sent elsewhere show their latest
        // message.
        loadSessions();
    }

    @Override
    public void onDestroy() {
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveObserver, false);
        super.onDestroy();
    }

    private Observer<List<IMMessage>> receiveObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Dropped when the fragment has no activity, since the next onResume reloads anyway;
            // otherwise the reload is posted to the UI thread because it touches the adapter.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSessions();
                    }
                });
            }
        }
    };

    private void loadSessions() {
        // Cleared first, so rows come only from this round's answers; because the queries are
        // asynchronous, showSessions below first sees an empty list and shows the empty view until
        // answers arrive.
        lastMessages.clear();
        List<NimUserInfo> infos = IMManager.getInstance().getAllUserInfos();
        if (infos != null) {
            for (NimUserInfo info : infos) {
                String type = MessageTypes.getUserField(info, "type");
                // Accounts whose profile type field is comment, comment_like or life_extend are
                // left out; a null type passes through.
                if ("comment".equals(type) || "comment_like".equals(type) || "life_extend".equals(type)) {
                    continue;
                }
                // Asynchronous: its answer is added to lastMessages later, not before showSessions
                // below runs.
                queryLastMessage(info.getAccount());
            }
        }
        showSessions();
    }

    private void showSessions() {
        Collections.sort(lastMessages, new Comparator<IMMessage>() {
            @Override
            public int compare(IMMessage lhs, IMMessage rhs) {
                // Sorts newest first; it compares instead of subtracting, so the long time
                // difference cannot overflow an int.
                return lhs.getTime() > rhs.getTime() ? -1 : lhs.getTime() < rhs.getTime() ? 1 : 0;
            }
        });
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(lastMessages.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void queryLastMessage(String account) {
        // An empty message with time 0 is the query anchor, and the query asks for at most one
        // message in the older direction; that message is taken as the session's latest.
        IMMessage now = MessageBuilder.createEmptyMessage(account, SessionTypeEnum.P2P, 0);
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(now, QueryDirectionEnum.QUERY_OLD, 1, false)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> messages) {
                        // Accounts with no history get no row; each answer resorts and redraws the
                        // whole list.
                        if (messages != null && !messages.isEmpty()) {
                            lastMessages.add(messages.get(0));
                            showSessions();
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                    }

                    @Override
                    public void onException(Throwable exception) {
                    }
                });
    }

    private static String describe(IMMessage message) {
        // Images show a fixed label in place of their content; every other type shows getContent
        // as it is.
        if (message.getMsgType() == MsgTypeEnum.image) {
            return "[图片]";
        }
        return message.getContent();
    }

    private static class SessionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView time;

        SessionHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
            // The shared row layout has level, game group and badge views that chat rows do not
            // use; the badge is INVISIBLE rather than GONE, so it keeps its space.
            itemView.findViewById(R.id.level).setVisibility(View.GONE);
            itemView.findViewById(R.id.game_group).setVisibility(View.GONE);
            itemView.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
        }
    }

    private class SessionAdapter extends RecyclerView.Adapter<SessionHolder> {
        @Override
        public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SessionHolder(View.inflate(parent.getContext(), R.layout.item_message_comment, null));
        }

        @Override
        public void onBindViewHolder(SessionHolder holder, int position) {
            final IMMessage message = lastMessages.get(position);
            // The name comes from the IM profile of the session account, falling back to the
            // account id when no profile or name is known; the same name is passed on to the chat.
            NimUserInfo info = IMManager.getInstance().getUserInfo(message.getSessionId());
            final String name = info != null && info.getName() != null ? info.getName() : message.getSessionId();
            holder.title.setText(name);
            holder.content.setText(describe(message));
            holder.time.setText(DateFormatter.formatChatTime(message.getTime(), true));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), P2PMessageActivity.class);
                    // The chat screen gets the account id and the name as shown in the row.
                    intent.putExtra("contactId", message.getSessionId());
                    intent.putExtra("name", name);
                    v.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return lastMessages.size();
        }
    }
}
