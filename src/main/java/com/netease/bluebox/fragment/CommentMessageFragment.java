/*
 * Shows one inbox tab of IM system messages, either comments or likes plus life-extend notices, as
 * a scrolling list, with an empty-state view and per-row unread badges. MessageLoader merges the
 * P2P histories of every system account accepted by its filter into one list, newest first,
 * handing it out in batches of at least 20. It also adds messages that arrive live. Results reach
 * the fragment through MessageListener, which posts them to the UI thread, where MessageAdapter
 * binds rows into MessageViewHolder. The holder's click and long-click handlers call back into the
 * loader to mark messages read or delete them. setType must run before loadData, and stopObserving
 * pairs with the observer registration that setType makes.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.comment.detail.CommentDetailActivity;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.im.CustomMessage.LifeExtendAttachment;
import com.netease.bluebox.im.CustomMessage.LikeAttachment;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.LevelView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.CommonUtils;
import unnamed.DeepLinkHandler;
import unnamed.DialogHelper;
import unnamed.EndlessScrollListener;
import unnamed.IMManager;
import unnamed.ImageHelper;
import unnamed.Logger;
import unnamed.MessageTypes;

/**
 * Acts as the scroll listener's load-more target, so reaching the end of the list asks the loader
 * for the next batch.
 */
public class CommentMessageFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener {
    private MessageLoader loader;
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private KzBlankView emptyView;
    /**
     * Holds MessageLoader.MESSAGE_COMMENT or MESSAGE_LIKE, read from the "type" argument in
     * onCreate.
     */
    private int messageType;
    /**
     * Receives every loader callback and moves the work onto the UI thread, because the adapter
     * and views may only be touched there.
     */
    private MessageListener listener = new MessageListener() {
        @Override
        public void onMessagesLoaded(final List<IMMessage> messages) {
            // A fragment that has been detached has no activity, so callbacks arriving then are
            // dropped rather than posted.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setMessages(messages);
                        }
                        // Re-checks the empty state after each load, so a finished load with no
                        // messages shows the blank page.
                        updateEmptyView(loader.getState());
                    }
                });
            }
        }

        @Override
        public void onMessageChanged(final IMMessage message) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // Rebinds only the row for this message, for example to hide its badge
                            // after it is marked read.
                            adapter.updateMessage(message);
                        }
                    }
                });
            }
        }

        // This one is posted to the UI thread too; updateEmptyView only touches the view when the
        // state is STATE_COMPLETE and the view exists.
        @Override
        public void onStateChanged(final int state) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyView(state);
                    }
                });
            }
        }
    };

    /**
     * The loader and adapter are built here, before onCreate, so the adapter can keep a reference
     * to the same loader that its view holders later use for marking and deleting.
     */
    public CommentMessageFragment() {
        super();
        loader = new MessageLoader(listener);
        adapter = new MessageAdapter(loader);
    }

    /**
     * Stores the tab type in the arguments so it survives fragment re-creation and is read back in
     * onCreate.
     */
    public static CommentMessageFragment newInstance(int messageType) {
        CommentMessageFragment fragment = new CommentMessageFragment();
        Bundle args = new Bundle();
        args.putInt("type", messageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public void onLoadMore() {
        Logger.info("IM_TAG", "query data 2");
        // Safe to call repeatedly while scrolling, because loadData ignores calls unless the
        // loader is idle.
        loader.loadData();
    }

    public void refreshData() {
        // Marks everything up to the newest loaded message as read, then republishes the list so
        // every badge is rebound.
        loader.markAllRead();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageType = getArguments().getInt("type");
        // The order matters: the adapter and loader need the type before loading, because setType
        // builds the filter and the account list that loadData walks. Without it, loadData would
        // find no accounts and complete at once with an empty list.
        adapter.setMessageType(messageType);
        loader.setType(messageType);
        loader.loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first batch may already have been requested in onCreate, so the view is wired to the
        // shared adapter, which may already hold messages.
        View view = inflater.inflate(R.layout.recycler_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // EndlessScrollListener calls onLoadMore on this fragment when scrolling nears the end of
        // the layout manager's items.
        EndlessScrollListener onScrollListener = new EndlessScrollListener(layoutManager, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.setAdapter(adapter);

        view.setBackgroundResource(R.color.ColorBgActivity);

        emptyView = (KzBlankView)view.findViewById(R.id.empty);
        emptyView.setImageDrawableId(R.drawable.blankpage05);
        emptyView.setText("暂无消息");
        // Covers the case where loading completed before the view existed, when the earlier
        // updateEmptyView calls found no view.
        updateEmptyView(loader.getState());
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the live-message observer that setType registered, so the loader stops
        // receiving messages after the fragment is gone.
        loader.stopObserving();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only a completed load decides visibility; while idle or loading, the blank view keeps
     * whatever visibility it had.
     */
    private void updateEmptyView(int state) {
        if (state == MessageLoader.STATE_COMPLETE && emptyView != null) {
            if (CommonUtils.isListEmpty(loader.getMessages())) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each holder carries the bound message and the tags set during binding, which its listeners
     * read when the user taps.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Copied from the adapter's messageType at creation; it picks the "from" source that is
         * appended to deep links.
         */
        public int type;
        /**
         * Set on every bind, so the click and long-click handlers act on the row's current message
         * after recycling.
         */
        private IMMessage message;

        public View rootView;
        public SimpleDraweeView portrait;
        public SimpleDraweeView gameIcon;
        public TextView title;
        public TextView gameName;
        public LevelView level;
        public TextView content;
        public TextView time;
        public View contentGroup;
        public View gameGroup;
        public View badge;

        MessageLoader loader;

        public MessageViewHolder(View itemView, MessageLoader loader, int type) {
            super(itemView);
            this.type = type;
            this.loader = loader;
            rootView = itemView;
            portrait = (SimpleDraweeView) itemView.findViewById(R.id.portrait);
            ImageHelper.tintImageView(portrait);
            badge = itemView.findViewById(R.id.badge);
            title = (TextView) itemView.findViewById(R.id.title);
            time = (TextView) itemView.findViewById(R.id.time);
            content = (TextView) itemView.findViewById(R.id.content);
            gameIcon = (SimpleDraweeView) itemView.findViewById(R.id.game_icon);
            ImageHelper.tintImageView(gameIcon);
            level = (LevelView) itemView.findViewById(R.id.level);
            gameName = (TextView) itemView.findViewById(R.id.game_name);
            gameGroup = itemView.findViewById(R.id.game_group);
            contentGroup = itemView.findViewById(R.id.content_group);


            // The listener fields are already set at this point, because Java runs field
            // initializers before the constructor body, even though they are declared further
            // down.
            portrait.setOnClickListener(clickListener);
            gameGroup.setOnClickListener(clickListener);
            contentGroup.setOnClickListener(clickListener);
            // A long press on the row or on any of its three tappable areas opens the same delete
            // dialog.
            itemView.setOnLongClickListener(longClickListener);
            portrait.setOnLongClickListener(longClickListener);
            contentGroup.setOnLongClickListener(longClickListener);
            gameGroup.setOnLongClickListener(longClickListener);
        }

        /**
         * Acts on tags that the adapter's bind methods put on each view: an Integer user id on the
         * portrait, a URI string on the game group and a CommentInfo on the content group.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object data = view.getTag();
                if (view == portrait) {
                    if (data == null) {
                        return;
                    }
                    int uid = (Integer) data;
                }
                if (view == gameGroup) {
                    if (data == null) {
                        return;
                    }
                    String uriStr = (String) data;
                    String source = type == MessageLoader.MESSAGE_COMMENT ? "message_comment" : "message_like";
                    // The link opens with a from parameter added to the URI stored on the game
                    // group during binding.
                    DeepLinkHandler.open((Activity) view.getContext(), DeepLinkHandler.appendFromParam(uriStr, source));
                }
                if (view == contentGroup) {
                    // Marking read happens before the null-tag check, so tapping a life-extend
                    // row, whose content tag is always null, still clears its unread flag.
                    if (loader != null) {
                        loader.updateMessageFlag(message);
                    }
                    if (data == null) {
                        return;
                    }
                    CommentInfo comment = (CommentInfo) data;
                    if (comment.type.equals("thread")) {
                        // Replies target the comment being replied to when there is one, otherwise
                        // the comment itself, while the game name and URI always come from the
                        // outer comment's extra.
                        CommentInfo targetComment = comment.replyComment != null ? comment.replyComment : comment;

                        CommentDetailActivity.launchReply(view.getContext(), comment.extra != null ? comment.extra.name : null,
                                comment.extra != null ? comment.extra.uri : null, targetComment.type,
                                targetComment.gid, targetComment.id, comment.user);

                    } else {
                        CommentInfo targetComment = comment.replyComment;
                    }
                }
            }
        };

        /**
         * Offers a one-entry list dialog whose only action deletes the message bound to this
         * holder.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                List<String> itemNames = new ArrayList<>();
                itemNames.add("删除记录");
                List<View.OnClickListener> itemClicks = new ArrayList<>();
                itemClicks.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loader.deleteMessage(message);
                    }
                });

                DialogHelper.showListDialog(view.getContext(), null, itemNames, itemClicks);
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            }
        };
    }

    /**
     * Uses one row layout for every item and chooses the binding by the tab type and, for likes,
     * by the kind of each message.
     */
    public static class MessageAdapter extends RecyclerView.Adapter {
        /**
         * This is the loader's own list object, passed through onMessagesLoaded, so loader changes
         * appear here, and notifyDataSetChanged is what makes the view redraw them.
         */
        List<IMMessage> messages;
        MessageLoader loader;
        int messageType;

        public MessageAdapter(MessageLoader loader) {
            this.loader = loader;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public void setMessages(List<IMMessage> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        /**
         * Finds the row by the message's position in the shared list.
         */
        public void updateMessage(IMMessage message) {
            if (message != null) {
                notifyItemChanged(messages.indexOf(message));
            }
        }

        @Override
        public int getItemCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MessageViewHolder) holder, position);
        }

        /**
         * viewType is ignored; the holder takes the adapter's messageType, so setMessageType has
         * to be called before any holder is created.
         */
        public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_message_comment, null);
            return new MessageViewHolder(view, loader, messageType);
        }

        /**
         * The comment tab binds every row as a comment; the like tab picks between like and
         * life-extend bindings for each message, and a message that is neither keeps the recycled
         * holder's old contents apart from the message reference.
         */
        public void bindItem(MessageViewHolder holder, int position) {
            if (messageType == MessageLoader.MESSAGE_COMMENT) {
                bindCommentItem(holder, position);
            } else if (messageType == MessageLoader.MESSAGE_LIKE) {
                IMMessage message = messages.get(position);
                holder.message = message;
                if (MessageTypes.isLike(message)) {
                    bindLikeItem(holder, message);
                } else if (MessageTypes.isLifeExtend(message)) {
                    bindLifeExtendItem(holder, message);
                }
            }
        }

        private void bindCommentItem(MessageViewHolder holder, int position) {
            IMMessage message = messages.get(position);
            holder.message = message;
            CommentAttachment attachment = (CommentAttachment) message.getAttachment();
            CommentInfo comment = attachment.getCameComment();
            // The tag is set before the null check, so a row without a comment carries a null tag
            // and a tap on it only marks the message read.
            holder.contentGroup.setTag(comment);
            // The badge goes INVISIBLE rather than GONE, so the row layout keeps the same width
            // whether or not the message is new.
            if (IMManager.getInstance().isNewComment(message)) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }

            if (comment == null) {
                return;
            }
            User user = comment.user;

            if (user != null) {
                ImageHelper.loadImageDefault(holder.portrait, user.avatar);
                holder.level.setVisibility(View.VISIBLE);
                holder.level.setLevel(user.level, user.userType, false);
                holder.title.setText(user.nickname);
                holder.portrait.setTag(user.id);
            } else {
                // Without a user, the portrait, level, title and portrait tag are cleared, so a
                // recycled row shows none of the previous user's data.
                holder.portrait.setImageURI(Uri.parse(""));
                holder.level.setVisibility(View.INVISIBLE);
                holder.title.setText("未知用户");
                holder.portrait.setTag(null);
            }

            // Debug mode replaces the relative time with the raw message time, its status and its
            // stored read flag.
            if (IMManager.getInstance().debugMode) {
                StringBuilder builder = new StringBuilder();
                builder.append(CommonUtils.formatDate(new Date(message.getTime()), "yy-MM-dd HH:mm:ss SSSS")).append("\n");
                builder.append("Status : " + message.getStatus()).append(" Flag : " + (Boolean) MessageTypes.getMessageField(message, "isread"));
                holder.time.setText(builder);
            } else {
                long auditTime = comment.publishTime;
                // publishTime is in seconds and Date wants milliseconds, so 1,500,000,000 becomes
                // 1,500,000,000,000.
                holder.time.setText(CommonUtils.formatRelativeTime(new Date(auditTime * 1000)));
            }

            // The game group carries the target URI as its tag, and the click handler opens that
            // URI; without extra, the tag is cleared so taps do nothing.
            if (comment.extra != null) {
                holder.gameGroup.setVisibility(View.VISIBLE);
                if (comment.extra.icon != null) {
                    ImageHelper.loadImageDefault(holder.gameIcon, comment.extra.icon.getUrl());
                }
                holder.gameName.setText(comment.extra.name);
                holder.gameGroup.setTag(comment.extra.uri);
            } else {
                holder.gameGroup.setVisibility(View.INVISIBLE);
                holder.gameGroup.setTag(null);
            }
            // A reply shows the prefix and the replied user's name before the content, but only
            // when both the sub-type says reply and the replied user is present.
            if (comment.subType.equals("reply") && comment.replyUser != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                int color = holder.content.getResources().getColor(R.color.ColorTextNormal);
                // builder.length() is evaluated after both appends, so the span runs from index 2,
                // the "@", to the end of the name: with the nickname "Tom" it covers indexes 2 to
                // 6, leaving the first two prefix characters uncoloured. Because the span is
                // exclusive at its end, the space and content appended next are not coloured.
                builder.append("回复@").append(comment.replyUser.nickname).setSpan(new ForegroundColorSpan(color), 2, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(" ").append(comment.getContent());
                holder.content.setText(builder);
            } else {
                holder.content.setText(comment.getContent());
            }

        }

        /**
         * Binds a like notice: the liker fills the portrait and title, and the liked comment fills
         * the content and game group.
         */
        private void bindLikeItem(MessageViewHolder holder, IMMessage message) {
            LikeAttachment attachment = (LikeAttachment) message.getAttachment();
            User user = attachment.getUser();
            CommentInfo comment = attachment.getComment();
            holder.contentGroup.setTag(comment);
            // A time of zero or less leaves the time text blank instead of formatting the epoch.
            long likeTime = attachment.getTime();  // seconds

            if (user != null) {
                ImageHelper.loadImageDefault(holder.portrait, user.avatar);
                holder.level.setVisibility(View.VISIBLE);
                holder.level.setLevel(user.level, user.userType, false);
                holder.title.setText(user.nickname + " " + "赞了你的评论");
                holder.portrait.setTag(user.id);
            } else {
                holder.portrait.setImageURI(Uri.parse(""));
                holder.level.setVisibility(View.INVISIBLE);
                holder.title.setText("未知用户" + " " + "赞了你的评论");
                holder.portrait.setTag(null);
            }

            if (comment != null) {
                holder.content.setText(comment.getContent());
                if (comment.extra != null) {
                    holder.gameGroup.setVisibility(View.VISIBLE);
                    if (comment.extra.icon != null) {
                        ImageHelper.loadImageDefault(holder.gameIcon, comment.extra.icon.getUrl());
                    }
                    holder.gameName.setText(comment.extra.name);
                    holder.gameGroup.setTag(comment.extra.uri);
                } else {
                    holder.gameGroup.setVisibility(View.INVISIBLE);
                    holder.gameGroup.setTag(null);
                }
            } else {
                holder.content.setText(null);
                holder.gameGroup.setVisibility(View.INVISIBLE);
            }

            if (IMManager.getInstance().debugMode) {
                StringBuilder builder = new StringBuilder();
                builder.append(CommonUtils.formatDate(new Date(message.getTime()), "yy-MM-dd HH:mm:ss SSSS")).append("\n");
                builder.append("Status : " + message.getStatus()).append(" Flag : " + (Boolean) MessageTypes.getMessageField(message, "isread"));
                holder.time.setText(builder);
            } else if (likeTime > 0) {
                holder.time.setText(CommonUtils.formatRelativeTime(new Date(likeTime * 1000)));
            } else {
                holder.time.setText("");
            }

            // The badge reflects IMManager's record for this like message, which
            // updateMessageFlag, markAllRead and deleteMessage change.
            if (IMManager.getInstance().isNewLike(message)) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Binds a life-extend notice, whose text comes from the attachment itself and whose target
         * post fills the game group.
         */
        private void bindLifeExtendItem(MessageViewHolder holder, IMMessage message) {
            LifeExtendAttachment attachment = (LifeExtendAttachment) message.getAttachment();
            User user = attachment.getUser();
            long time = attachment.getTime();  // seconds
            // No comment object is set here, so the content tap handler marks the message read and
            // then returns.
            holder.contentGroup.setTag(null);

            if (user != null) {
                ImageHelper.loadImageDefault(holder.portrait, user.avatar);
                holder.level.setVisibility(View.VISIBLE);
                holder.level.setLevel(user.level, user.userType, false);
                holder.title.setText(user.nickname + " " + "续命了你的帖子");
                holder.portrait.setTag(user.id);
            } else {
                holder.portrait.setImageURI(Uri.parse(""));
                holder.level.setVisibility(View.INVISIBLE);
                holder.title.setText("未知用户" + " " + "续命了你的帖子");
                holder.portrait.setTag(null);
            }

            holder.content.setText(attachment.getContent());

            // The target's title, icon and URI stand in for the game name, icon and link used by
            // the other row kinds.
            if (attachment.data != null) {
                if (attachment.data.target != null) {
                    holder.gameGroup.setVisibility(View.VISIBLE);
                    if (attachment.data.target.icon != null) {
                        ImageHelper.loadImageDefault(holder.gameIcon, attachment.data.target.icon);
                    }
                    holder.gameName.setText(attachment.data.target.title);
                    holder.gameGroup.setTag(attachment.data.target.uri);
                } else {
                    holder.gameGroup.setVisibility(View.INVISIBLE);
                    holder.gameGroup.setTag(null);
                }
            } else {
                holder.gameGroup.setVisibility(View.INVISIBLE);
            }

            if (IMManager.getInstance().debugMode) {
                StringBuilder builder = new StringBuilder();
                builder.append(CommonUtils.formatDate(new Date(message.getTime()), "yy-MM-dd HH:mm:ss SSSS")).append("\n");
                builder.append("Status : " + message.getStatus()).append(" Flag : " + (Boolean) MessageTypes.getMessageField(message, "isread"));
                holder.time.setText(builder);
            } else if (time > 0) {
                // Like the like binding, the attachment time is in seconds and is multiplied by
                // 1000 before formatting.
                holder.time.setText(CommonUtils.formatRelativeTime(new Date(time * 1000)));
            } else {
                holder.time.setText("");
            }

            if (IMManager.getInstance().isNewLifeExtend(message)) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loader that can load a list of recent P2P messages from multiple conversations in chronological order from latest to oldest
     */
    public static class MessageLoader {

        /**
         * The tab types; setType builds the message and user filter from these, and a value
         * outside them leaves the filter unset.
         */
        public static final int MESSAGE_COMMENT = 0;
        public static final int MESSAGE_LIKE = 1;

        /**
         * loadData works only in STATE_IDLE. STATE_LOADING lasts until a batch is published, and
         * STATE_COMPLETE is terminal once every account's history is used up.
         */
        public static final int STATE_COMPLETE = 2;
        public static final int STATE_IDLE = 0;
        public static final int STATE_LOADING = 1;

        private int type;
        private MessageFilter filter;
        /**
         * One buffer per system account, holding fetched history that is not yet merged into the
         * list; poll takes from its head.
         */
        private Map<String, Queue<IMMessage>> messageQueues = new HashMap<>();
        /**
         * The merged, published list, newest first; new live messages are put at index 0 and
         * loaded batches are appended at the end.
         */
        private List<IMMessage> messages = new ArrayList<>();
        private Map<String, NimUserInfo> userInfos = new HashMap<>();
        private List<String> accounts = new ArrayList<>();
        /**
         * The batch being built by loadNextBatch, published once it reaches 20 messages or every
         * account is finished.
         */
        private List<IMMessage> pendingMessages = new ArrayList<>();
        private MessageListener listener;
        /**
         * The last message of each account's latest history page, used as the anchor when asking
         * for the next older page.
         */
        private Map<String, IMMessage> lastMessages = new HashMap<>();
        private int state = STATE_IDLE;

        /**
         * Decides which live and loaded messages enter the list, and which IM users count as
         * sources of this tab's history.
         */
        public interface MessageFilter {
            boolean acceptsMessage(IMMessage msg);
            boolean acceptsUser(NimUserInfo info);
        }

        public MessageLoader(MessageListener l) {
            listener = l;
        }

        /**
         * Resets the loader for a tab type: it picks the filter, drops every loaded and buffered
         * message, registers the live observer, and seeds one empty queue for each accepted
         * account.
         */
        public void setType(int type) {
            this.type = type;
            if (this.type == MESSAGE_COMMENT) {
                filter = new MessageFilter() {
                    @Override
                    public boolean acceptsMessage(IMMessage msg) {
                        return MessageTypes.isComment(msg);
                    }

                    @Override
                    public boolean acceptsUser(NimUserInfo info) {
                        // A user counts only when its "type" field equals the comment marker; a
                        // null user never counts.
                        return info != null && "comment".equals(MessageTypes.getUserField(info, "type"));
                    }
                };
            } else if (this.type == MESSAGE_LIKE) {
                filter = new MessageFilter() {
                    @Override
                    public boolean acceptsMessage(IMMessage msg) {
                        return MessageTypes.isLike(msg) || MessageTypes.isLifeExtend(msg);
                    }

                    @Override
                    public boolean acceptsUser(NimUserInfo info) {
                        if (info == null) {
                            return false;
                        }
                        String userType = MessageTypes.getUserField(info, "type");
                        return "comment_like".equals(userType) || "life_extend".equals(userType);
                    }
                };
            }

            // All state is cleared so that calling setType again starts a fresh merge with no
            // leftovers from the previous type.
            userInfos.clear();
            messageQueues.clear();
            pendingMessages.clear();
            messages.clear();
            accounts.clear();
            lastMessages.clear();

            observeMessages(true);

            // The account list is built once here; loadNextBatch later removes an account only
            // when its history query returns nothing or fails.
            List<NimUserInfo> allUserInfos = IMManager.getInstance().getAllUserInfos();
            if (allUserInfos != null) {
                for (NimUserInfo info: allUserInfos) {
                    if (acceptsUser(info)) {
                        userInfos.put(info.getAccount(), info);
                        accounts.add(info.getAccount());
                        messageQueues.put(info.getAccount(), new ConcurrentLinkedQueue<IMMessage>());
                    }
                }
            }
        }

        public void stopObserving() {
            observeMessages(false);
        }

        /**
         * Marks one message read according to the tab and the message's kind, and notifies the
         * listener only if it was new before and is still in the list.
         */
        public void updateMessageFlag(IMMessage message) {
            boolean oldValue = false;
            if (type == MESSAGE_COMMENT) {
                oldValue = IMManager.getInstance().isNewComment(message);
                IMManager.getInstance().markCommentRead(message);
            } else if (type == MESSAGE_LIKE) {
                if (MessageTypes.isLike(message)) {
                    oldValue = IMManager.getInstance().isNewLike(message);
                    IMManager.getInstance().markLikeRead(message);
                } else if (MessageTypes.isLifeExtend(message)) {
                    oldValue = IMManager.getInstance().isNewLifeExtend(message);
                    IMManager.getInstance().markLifeExtendRead(message);
                }
            }

            // Skipping messages that were already read avoids rebinding rows whose look would not
            // change.
            if (oldValue) {
                int i = messages.indexOf(message);
                if (i >= 0) {
                    listener.onMessageChanged(message);
                }
            }
        }

        public void markAllRead() {
            // messages.get(0) is the newest loaded message, so its time marks everything up to it
            // as read; an empty list passes 0.
            long timestamp = CommonUtils.isListEmpty(messages) ? 0 : messages.get(0).getTime();

            if (type == MESSAGE_COMMENT) {
                IMManager.getInstance().markAllCommentRead(timestamp);
            } else if (type == MESSAGE_LIKE) {
                IMManager.getInstance().markAllLikeRead(timestamp);
                IMManager.getInstance().markAllLifeExtendRead(timestamp);
            }
            // Republishing the whole list rebinds every row, so all badges reflect the new read
            // state.
            listener.onMessagesLoaded(messages);
        }

        /**
         * Marks the message read before deleting it so that it no longer counts as unread, then
         * deletes it from the SDK history, removes it locally and republishes the list.
         */
        public void deleteMessage(IMMessage m) {
            if (type == MESSAGE_COMMENT) {
                IMManager.getInstance().markCommentRead(m);
            } else if (type == MESSAGE_LIKE) {
                if (MessageTypes.isLike(m)) {
                    IMManager.getInstance().markLikeRead(m);
                }
                if (MessageTypes.isLifeExtend(m)) {
                    IMManager.getInstance().markLifeExtendRead(m);
                }
            }
            NIMClient.getService(MsgService.class).deleteChattingHistory(m);
            messages.remove(m);
            listener.onMessagesLoaded(messages);
        }

        /**
         * Orders newest first: the later message compares as smaller, and a null counts as
         * Long.MAX_VALUE, so it sorts before everything.
         */
        private Comparator<IMMessage> timeComparator = new Comparator<IMMessage>() {
            @Override
            public int compare(IMMessage lhs, IMMessage rhs) {
                // With lhs at 200 and rhs at 100, delta is 100 and the result is -1, so lhs, the
                // later one, comes first.
                long delta = (lhs != null ? lhs.getTime() : Long.MAX_VALUE) - (rhs != null ? rhs.getTime() : Long.MAX_VALUE);
                return delta == 0 ? 0 : delta > 0 ? -1 : 1;
            }
        };

        /**
         * Orders accounts by the time of the head of each account's queue, newest first; an
         * account with an empty or missing queue counts as Long.MAX_VALUE and comes first, so
         * loadNextBatch refills it before merging any further.
         */
        private Comparator<String> accountComparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Queue<IMMessage> lmessages = messageQueues.get(lhs);
                Queue<IMMessage> rmessages = messageQueues.get(rhs);
                IMMessage lm = lmessages == null ? null : lmessages.peek();
                IMMessage rm = rmessages == null ? null : rmessages.peek();

                long delta = (lm == null ? Long.MAX_VALUE : lm.getTime()) - (rm == null ? Long.MAX_VALUE : rm.getTime());
                return delta == 0 ? 0 : delta > 0 ? -1 : 1;
            }
        };

        /**
         * Handles live incoming messages; only those passing the tab filter are put at the front
         * of the list.
         */
        Observer<List<IMMessage>> observer = new Observer<List<IMMessage>>() {
            @Override
            public void onEvent(List<IMMessage> msgs) {
                if (msgs == null || msgs.isEmpty()) {
                    return;
                }
                // The reversed comparator orders the batch oldest first, so inserting each one at
                // index 0 leaves the newest at the top: for times 5, 9 and 7 the inserts go 5, 7,
                // 9 and the list starts 9, 7, 5.
                Collections.sort(msgs, Collections.reverseOrder(timeComparator));
                boolean hasUpdate = false;
                for (IMMessage msg: msgs) {
                    if (matchesFilter(msg)) {
                        messages.add(0, msg);
                        hasUpdate = true;
                    }
                }

                if (hasUpdate) {
                    listener.onMessagesLoaded(messages);
                }
            }
        };

        /**
         * Starts a batch only from STATE_IDLE, so overlapping load-more calls while a query is in
         * flight, or calls after completion, do nothing.
         */
        public void loadData() {
            Logger.info("IM_TAG", "query data");
            if (state == STATE_IDLE) {
                setState(STATE_LOADING);
                loadNextBatch();
            }
        }

        public List<IMMessage> getMessages() {
            return messages;
        }

        public int getState() {
            return state;
        }

        /**
         * The same observer object is passed when registering and unregistering, which lets
         * stopObserving remove the registration that setType made.
         */
        private void observeMessages(boolean register) {
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(observer, register);
        }

        private boolean matchesFilter(IMMessage msg) {
            return filter.acceptsMessage(msg);
        }

        private boolean acceptsUser(NimUserInfo info) {
            return filter.acceptsUser(info);
        }

        /**
         * The listener hears only real transitions; setting the current state again is silent.
         */
        private void setState(int s) {
            if (state != s) {
                state = s;
                listener.onStateChanged(state);
            }
        }

        /**
         * Merges the per-account queues like a k-way merge: it re-sorts the accounts so the one
         * with the newest head is first, takes that head, and keeps going until 20 matching
         * messages are pending. An empty queue triggers an asynchronous history query, whose
         * callback calls this method again.
         */
        private void loadNextBatch() {
            while (pendingMessages.size() < 20 && !accounts.isEmpty()) {
                // Sorting on each step is needed because polling changes the head of the chosen
                // queue, and with it that account's position.
                Collections.sort(accounts, accountComparator);
                String account = accounts.get(0);
                IMMessage msg = messageQueues.get(account).poll();
                // The loop stops here: no merge order can be trusted until the empty account's
                // next page arrives, since its older messages might still be newer than other
                // heads.
                if (msg == null) {
                    queryHistory(account);
                    break;
                } else if (matchesFilter(msg)) {
                    pendingMessages.add(msg);
                }
            }

            // A full batch is published and the state returns to idle, so the next scroll to the
            // end can start another batch.
            if (pendingMessages.size() >= 20) {
                messages.addAll(pendingMessages);
                pendingMessages.clear();
                listener.onMessagesLoaded(messages);
                setState(STATE_IDLE);
                updateUnreadCounts();
            }

            // With no accounts left, any partial batch is published and the loader completes; if a
            // full batch was just published, the state passes through idle and ends at complete.
            if (accounts.isEmpty()) {
                if (!pendingMessages.isEmpty()) {
                    messages.addAll(pendingMessages);
                    pendingMessages.clear();
                    listener.onMessagesLoaded(messages);
                }
                setState(STATE_COMPLETE);
                updateUnreadCounts();
            }
        }

        /**
         * Fetches up to 40 older messages for one account, anchored at the last message of its
         * previous page, or at an empty P2P message for the account when no page has been fetched
         * yet.
         */
        private void queryHistory(final String account) {
            IMMessage lm = lastMessages.get(account);
            if (lm == null) {
                lm = MessageBuilder.createEmptyMessage(account, SessionTypeEnum.P2P, 0);
            }

            NIMClient.getService(MsgService.class)
                    .queryMessageListEx(lm, QueryDirectionEnum.QUERY_OLD, 40, false)
                    .setCallback(new RequestCallback<List<IMMessage>>() {
                        @Override
                        public void onSuccess(List<IMMessage> param) {
                            if (param != null && !param.isEmpty()) {
                                messageQueues.get(account).addAll(param);
                                // The last element of the page becomes the anchor, so the next
                                // query continues from where this one ended.
                                lastMessages.put(account, param.get(param.size() - 1));
                            } else {
                                // An empty page means the account's history is used up, so it
                                // leaves the merge and its queue is never polled again.
                                accounts.remove(account);
                            }
                            loadNextBatch();
                        }

                        @Override
                        public void onFailed(int code) {
                            // A failed query drops the account the same way as an empty one, so
                            // one broken account cannot stop the merge.
                            accounts.remove(account);
                            loadNextBatch();
                        }

                        @Override
                        public void onException(Throwable exception) {
                            accounts.remove(account);
                            loadNextBatch();
                        }
                    });
        }

        /**
         * Counts the new messages of each kind in the loaded list and only ever raises IMManager's
         * stored counts; a smaller count from a partly loaded list never lowers them.
         */
        private void updateUnreadCounts() {
            int commentNew = 0;
            int likeNew = 0;
            int lifeExtendNew = 0;
            for (IMMessage msg: messages) {
                if (MessageTypes.isComment(msg) && IMManager.getInstance().isNewComment(msg)) {
                    commentNew++;
                }
                if (MessageTypes.isLike(msg) && IMManager.getInstance().isNewLike(msg)) {
                    likeNew++;
                }
                if (MessageTypes.isLifeExtend(msg) && IMManager.getInstance().isNewLifeExtend(msg)) {
                    lifeExtendNew++;
                }
            }
            // Only counts that match the tab are pushed, so a comment tab never changes the like
            // or life-extend counts.
            if (type == MESSAGE_COMMENT && commentNew > IMManager.getInstance().getUnreadCommentCount()) {
                IMManager.getInstance().setCommentUnread(commentNew);
            }
            if (type == MESSAGE_LIKE) {
                if (likeNew > IMManager.getInstance().getUnreadLikeCount()) {
                    IMManager.getInstance().setLikeUnread(likeNew);
                }
                if (lifeExtendNew > IMManager.getInstance().getUnreadLifeExtendCount()) {
                    IMManager.getInstance().setLifeExtendUnread(lifeExtendNew);
                }
            }
        }
    }

    /**
     * How the loader reports to its owner: a full list refresh, a single changed message, or a
     * state transition.
     */
    public interface MessageListener {
        void onMessagesLoaded(List<IMMessage> messages);
        void onMessageChanged(IMMessage message);
        void onStateChanged(int state);
    }

}
