/*
 * Keeps the shown messages of one IM session in a list that backs a RecyclerView adapter.
 * loadMessages asks the IM SDK for up to LOAD_LIMIT older messages and puts the new ones at the
 * top; onIncomingMessage and onMsgSend add at the bottom. Every change redraws the whole list. Row
 * objects are made from MessageItemFactory's classes and call back into the panel through
 * ChatItemActions for time labels and tap handling. reload swaps the session and anchor and starts
 * over. Changes should arrive on the main thread, since each one touches the adapter and views.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The message list of one chat session: loads the history older than the anchor (or the latest),
 * shows it oldest first with a row per message type from MessageItemFactory, and adds messages
 * sent or received while it is open.
 */
public class MessageListPanel implements ChatItemActions {
    /**
     * Page size of each history query.
     */
    private static final int LOAD_LIMIT = 20;
    /** Rows further apart than this show their time. */
    private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000;

    private SessionParams container;
    /**
     * Message that history is loaded from; null means starting from the latest.
     */
    private IMMessage anchor;
    /**
     * A record-only panel gives rows no event listener, so alerts and long presses do nothing.
     */
    private final boolean recordOnly;

    private final RecyclerView messageListView;
    private final List<IMMessage> items = new ArrayList<>();
    private final MessageAdapter adapter = new MessageAdapter();

    public MessageListPanel(SessionParams container, View rootView, IMMessage anchor, boolean remote, boolean recordOnly) {
        this.container = container;
        this.anchor = anchor;
        this.recordOnly = recordOnly;

        messageListView = (RecyclerView) rootView.findViewById(R.id.messageListView);
        messageListView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        messageListView.setAdapter(adapter);
        // A touch on the list collapses the input panel on ACTION_DOWN. Returning false leaves
        // scrolling and row taps working as usual.
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    MessageListPanel.this.container.callback.collapseInputPanel();
                }
                return false;
            }
        });
        // The adapter is attached above before this call, so the query's callback has a view to
        // refresh.
        loadMessages();
    }

    public void reload(SessionParams container, IMMessage anchor) {
        this.container = container;
        this.anchor = anchor;
        // Old rows are dropped before the new session's query, so messages of two sessions never
        // mix.
        clearMessageList();
        loadMessages();
    }

    public void onResume() {
        refreshMessageList();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** The session's history older than the anchor (the latest without one), before what is shown. */
    public void loadMessages() {
        // Without an anchor, an empty message of this session at time 0 serves as the query's
        // starting point.
        IMMessage from = anchor != null ? anchor
                : MessageBuilder.createEmptyMessage(container.sessionId, container.sessionType, 0);
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(from, QueryDirectionEnum.QUERY_OLD, LOAD_LIMIT, true)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> messages) {
                        // Failures and empty pages are ignored, and the list stays as it was.
                        if (messages == null || messages.isEmpty()) {
                            return;
                        }
                        // Messages already shown are skipped by IMMessage equality, so a repeated
                        // query adds no duplicates.
                        List<IMMessage> older = new ArrayList<>();
                        for (IMMessage m : messages) {
                            if (!items.contains(m)) {
                                older.add(m);
                            }
                        }
                        // Inserted at the top in the order returned, above everything already
                        // shown.
                        items.addAll(0, older);
                        refreshMessageList();
                        // Scrolls to the newest row, even after loading older history.
                        scrollToBottom();
                    }

                    @Override
                    public void onFailed(int code) {
                    }

                    @Override
                    public void onException(Throwable exception) {
                    }
                });
    }

    /** Adds the messages of this session that are not shown yet, in time order. */
    public void onIncomingMessage(List<IMMessage> messages) {
        boolean added = false;
        for (IMMessage m : messages) {
            // Messages of other sessions, and messages already shown, are skipped.
            if (isMyMessage(m) && !items.contains(m)) {
                items.add(m);
                added = true;
            }
        }
        if (added) {
            // The whole list is re-sorted by time, because an incoming batch may be older than
            // rows already shown. Collections.sort is stable, so messages with equal times keep
            // their order.
            Collections.sort(items, timeOrder);
            refreshMessageList();
            scrollToBottom();
        }
    }

    public void onMsgSend(IMMessage message) {
        // A message already in the list is not added again, but the list is still redrawn and
        // scrolled.
        if (!items.contains(message)) {
            items.add(message);
        }
        refreshMessageList();
        scrollToBottom();
    }

    public void clearMessageList() {
        items.clear();
        refreshMessageList();
    }

    public void refreshMessageList() {
        // Rebinds every row; no per-row change is reported to the adapter.
        adapter.notifyDataSetChanged();
    }

    /** A picture (a file or content uri) wins over a colour; 0 leaves the colour as it is. */
    public void setChattingBackground(String uriString, int color) {
        // A content uri is read through the content resolver. A file uri or a bare path both give
        // their path to Drawable.createFromPath. A picture that fails to load falls through to the
        // colour.
        if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            Drawable drawable = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    ? loadContentDrawable(uri)
                    : Drawable.createFromPath(uri.getPath() != null ? uri.getPath() : uriString);
            if (drawable != null) {
                messageListView.setBackgroundDrawable(drawable);
                return;
            }
        }
        if (color != 0) {
            messageListView.setBackgroundColor(color);
        }
    }

    /** The rows start no activities, so no result is theirs. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean shouldShowTime(IMMessage message) {
        // indexOf uses the message's equality. The first row, or a message not in the list (-1),
        // always shows its time. Example: rows at 10:00 and 10:06 are 360000 ms apart, more than
        // 300000, so the second row shows its time; at 10:04 it would not.
        int i = items.indexOf(message);
        if (i <= 0) {
            return true;
        }
        return message.getTime() - items.get(i - 1).getTime() > SHOW_TIME_INTERVAL;
    }

    @Override
    public EventListener getEventListener() {
        // Record-only panels return null, so their rows get no actions.
        return recordOnly ? null : eventListener;
    }

    private final EventListener eventListener = new EventListener() {
        @Override
        public void onAlertClick(IMMessage message) {
            // a failed message is sent again in its place
            NIMClient.getService(MsgService.class).sendMessage(message, true);
            // Redraws right away so the row reflects the resend.
            refreshMessageList();
        }

        @Override
        public void onMessageLongClick(View contentView, View itemView, final IMMessage message) {
            // This local items list shadows the panel's list, hence the MessageListPanel.this
            // qualifier below. Option texts and listeners must stay aligned by index.
            List<String> items = new ArrayList<>();
            items.add("删除");
            List<View.OnClickListener> clicks = new ArrayList<>();
            clicks.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the message through the SDK, then removes it from the shown list by
                    // equality and redraws.
                    NIMClient.getService(MsgService.class).deleteChattingHistory(message);
                    MessageListPanel.this.items.remove(message);
                    refreshMessageList();
                }
            });
            DialogHelper.showListDialog(itemView.getContext(), null, items, clicks);
        }
    };

    private Drawable loadContentDrawable(Uri uri) {
        InputStream in = null;
        try {
            in = messageListView.getContext().getContentResolver().openInputStream(uri);
            return in != null ? Drawable.createFromStream(in, null) : null;
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            // The stream is closed on every path; an error while closing is ignored because
            // decoding has already finished.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean isMyMessage(IMMessage message) {
        // Both the session type and the id must match. TextUtils.equals treats two nulls as equal.
        return message.getSessionType() == container.sessionType
                && TextUtils.equals(message.getSessionId(), container.sessionId);
    }

    private void scrollToBottom() {
        if (!items.isEmpty()) {
            // The guard avoids scrolling to position -1 on an empty list.
            messageListView.scrollToPosition(items.size() - 1);
        }
    }

    private final Comparator<IMMessage> timeOrder = new Comparator<IMMessage>() {
        @Override
        public int compare(IMMessage lhs, IMMessage rhs) {
            // Compares the long times directly, rather than casting their difference to int.
            return lhs.getTime() < rhs.getTime() ? -1 : lhs.getTime() > rhs.getTime() ? 1 : 0;
        }
    };

    private static class ItemHolder extends RecyclerView.ViewHolder {
        final ChatItem item;

        ItemHolder(View itemView, ChatItem item) {
            super(itemView);
            this.item = item;
        }
    }

    /** One view type per row class; a row object is made for each view and bound per message. */
    private class MessageAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * A view type is the index of a row class in this list, added the first time the class is
         * seen, so types stay stable for the adapter's life. Example: text, picture, text gives
         * types 0, 1, 0.
         */
        private final List<Class<? extends ChatMessageItem>> itemClasses = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            Class<? extends ChatMessageItem> cls = MessageItemFactory.getItemClass(items.get(position));
            int type = itemClasses.indexOf(cls);
            if (type < 0) {
                itemClasses.add(cls);
                type = itemClasses.size() - 1;
            }
            return type;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChatMessageItem item;
            try {
                // Row classes need a no-argument constructor; if reflection fails, an
                // UnknownMessageItem is shown instead.
                item = itemClasses.get(viewType).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                item = new UnknownMessageItem();
            }
            item.setContext(parent.getContext());
            item.setPresenter(MessageListPanel.this);
            View view = item.inflateView(LayoutInflater.from(parent.getContext()));
            // Rows fill the list's width and wrap their height, whatever the inflated layout says.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ItemHolder(view, item);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // The position is given before the data on every bind, because holders are reused at
            // other positions.
            holder.item.setPosition(position);
            holder.item.bindData(items.get(position));
        }

        @Override
        public void onViewRecycled(ItemHolder holder) {
            // Tells the row that its view is being recycled for reuse.
            holder.item.onRecycle();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
