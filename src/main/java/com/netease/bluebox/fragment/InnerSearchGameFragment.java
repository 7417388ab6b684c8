/*
 * Shows games in the search list. Tapping a row sends the chosen game's id back to the calling
 * activity as an OK result and leaves the screen. Each page from the base class is merged into
 * games, with seenIds skipping any id already listed, and the adapter reads that list directly.
 * bindStatus gives each row one display mode: a fixed message for a game with mIsIOS set or not
 * yet published, a colored beta or reservation summary built in a SpannableStringBuilder, or, for
 * a released game, score, size, download count and up to five tags.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.SearchResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.CommonUtils;
import unnamed.ImageHelper;

public class InnerSearchGameFragment extends InnerSearchBaseFragment {

    private GameAdapter adapter;
    /**
     * Ids already present in games, kept in step with that list so a game repeated across pages
     * appears once. It is always cleared together with games.
     */
    private Set<Integer> seenIds = new HashSet<>();
    private List<Game> games = new ArrayList<>();

    @Override
    public String getPageName() {
        return "XGameCommentFragment";
    }

    @Override
    protected int getSearchType() {
        return 1;
    }

    @Override
    protected void clearResults() {
        seenIds.clear();
        games.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends new games in response order and skips ids already seen. For example, with 1, 2, 3
     * shown, a page of 3, 4 adds only 4. It then notifies the whole list and reports emptiness to
     * updateBlankState.
     */
    @Override
    public void showResult(SearchResult result) {
        for (Game game : result.games) {
            if (!seenIds.contains(game.id)) {
                games.add(game);
                seenIds.add(game.id);
            }
        }
        adapter.notifyDataSetChanged();
        updateBlankState(games.isEmpty());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new GameAdapter();
        }
        return adapter;
    }

    class GameAdapter extends RecyclerView.Adapter {

        private GameAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGame((GameViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGameViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return games.size();
        }

        public GameViewHolder createGameViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_inner_search_game, parent, false);
            return new GameViewHolder(itemView);
        }

        public void bindGame(final GameViewHolder holder, int position) {
            final Game game = games.get(position);
            // Records which game this recycled holder currently shows.
            holder.gameId = game.id;

            holder.nameView.setText(game.getName());
            ImageHelper.loadImageDefault(holder.icon, game.GetIconURI());
            holder.producer.setText(game.developer + " 出品");
            // Both branches set the visibility because holders are reused, and one branch alone
            // would carry a previous row's new tag over.
            if (game.isNew) {
                holder.newTag.setVisibility(View.VISIBLE);
            } else {
                holder.newTag.setVisibility(View.GONE);
            }

            bindStatus(holder, game);
            bindBetaTag(holder, game);

            // The chosen id goes back under "gid" with RESULT_OK before onBackPressed leaves the
            // screen. The result has to be set first to reach the caller.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("gid", game.id);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().onBackPressed();
                }
            });
        }

    }

    /**
     * Looks up every row view once per inflated item. producerGroup is hidden here, and the shown
     * binding code never makes it visible again.
     */
    static class GameViewHolder extends RecyclerView.ViewHolder {

        int gameId;
        TextView newTag;
        TextView producer;
        SimpleDraweeView icon;
        TextView nameView;
        TextView scoreView;
        TextView sizeView;
        TextView downloadCountView;
        List<TextView> tagViews = new ArrayList<>();
        LinearLayout tagGroup;
        View producerGroup;
        View infoGroup;
        TextView descView;
        TextView betaTag;

        private GameViewHolder(View itemView) {
            super(itemView);

            producerGroup = itemView.findViewById(R.id.producer_group);
            producerGroup.setVisibility(View.GONE);
            infoGroup = itemView.findViewById(R.id.info_group);
            newTag = (TextView) itemView.findViewById(R.id.tag_new);
            producer = (TextView) itemView.findViewById(R.id.producer);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            ImageHelper.tintImageView(icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            scoreView = (TextView) itemView.findViewById(R.id.score);
            downloadCountView = (TextView) itemView.findViewById(R.id.download_count);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            tagGroup = (LinearLayout) itemView.findViewById(R.id.tag_group);
            descView = (TextView) itemView.findViewById(R.id.desc);
            descView.setTypeface(AppContext.getInstance().defaultTypeface);
            betaTag = (TextView) itemView.findViewById(R.id.beta_tag);

            // bindReleasedInfo reads these five tag views by index 0 to 4, so tagViews must hold
            // exactly five, in order.
            TextView tag1 = (TextView) itemView.findViewById(R.id.tag1);
            tagViews.add(tag1);
            TextView tag2 = (TextView) itemView.findViewById(R.id.tag2);
            tagViews.add(tag2);
            TextView tag3 = (TextView) itemView.findViewById(R.id.tag3);
            tagViews.add(tag3);
            TextView tag4 = (TextView) itemView.findViewById(R.id.tag4);
            tagViews.add(tag4);
            TextView tag5 = (TextView) itemView.findViewById(R.id.tag5);
            tagViews.add(tag5);
        }

    }

    /**
     * The first matching branch wins, in this order: mIsIOS, not published, beta, reservation,
     * released. Every branch sets tagGroup, infoGroup and descView, so a recycled row never keeps
     * another mode's layout.
     */
    private void bindStatus(GameViewHolder holder, Game game) {
        if (game.mIsIOS) {
            holder.tagGroup.setVisibility(View.GONE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.descView.setVisibility(View.VISIBLE);
            holder.descView.setText("该游戏暂无安卓正式版");
        } else if (!game.isPublished) {
            holder.tagGroup.setVisibility(View.GONE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.descView.setVisibility(View.VISIBLE);
            holder.descView.setText("该游戏已通过审核，正在准备上架");
        } else if (game.isBetaGame()) {
            holder.tagGroup.setVisibility(View.GONE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.descView.setVisibility(View.VISIBLE);
            bindBetaInfo(holder, game);
        }  else if (game.isReservationGame()) {
            holder.tagGroup.setVisibility(View.GONE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.descView.setVisibility(View.VISIBLE);
            bindReservationInfo(holder, game);
        } else {
            holder.tagGroup.setVisibility(View.VISIBLE);
            holder.infoGroup.setVisibility(View.VISIBLE);
            holder.descView.setVisibility(View.GONE);
            bindReleasedInfo(holder, game);
        }
    }

    /**
     * Builds an optional short-review line, then the beta description, then the beta type text,
     * then the remaining quota. startSpanIndex marks where the description begins so that it can
     * be colored. With the review "Fun" it is 4: three characters plus the newline.
     */
    private void bindBetaInfo(GameViewHolder holder, Game game) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        int startSpanIndex = 0;
        if (!CommonUtils.isEmpty(game.mShortReview)) {
            text.append(game.mShortReview);
            text.append("\n");
            startSpanIndex = game.mShortReview.length() + 1;
        }

        // Statuses 1 and 2 color the description, status 3 appends it without color, and any other
        // status leaves it out.
        switch(game.mBetaStatus) {
            case 1:
                if (!CommonUtils.isEmpty(game.mBetaDescription)) {
                    int spanLen = game.mBetaDescription.length();
                    text.append(game.mBetaDescription);
                    text.setSpan(new ForegroundColorSpan(holder.betaTag.getResources().getColor(R.color.ColorTextStrong)), startSpanIndex, startSpanIndex + spanLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 2:
                if (!CommonUtils.isEmpty(game.mBetaDescription)) {
                    int spanLen = game.mBetaDescription.length();
                    text.append(game.mBetaDescription);
                    text.setSpan(new ForegroundColorSpan(holder.betaTag.getResources().getColor(R.color.ColorTextStrong)), startSpanIndex, startSpanIndex + spanLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 3:
                if (!CommonUtils.isEmpty(game.mBetaDescription)) {
                    text.append(game.mBetaDescription);
                }
                break;
        }

        if (!CommonUtils.isEmpty(game.mBetaTypeString)) text.append(game.mBetaTypeString);

        // the span skips the leading " 剩余" and covers the quota number
        if (game.mQuota == 0) {
            // Example: with 10 characters already in text, " 剩余" fills positions 10 to 12, so the
            // single digit 0 at 13 gets the span 13 to 14 in ColorTextSuperStrong. A negative
            // quota adds no quota text at all.
            startSpanIndex = text.length() + 3;
            text.append(" 剩余0个名额");
            text.setSpan(new ForegroundColorSpan(holder.betaTag.getResources().getColor(R.color.ColorTextSuperStrong)), startSpanIndex, startSpanIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (game.mQuota > 0) {
            // The span length follows the digit count. A quota of 150 colors three characters,
            // starting three past the old text length.
            String tmp = String.valueOf(game.mQuota);
            int spanLen = tmp.length();
            startSpanIndex = text.length() + 3;
            text.append(" 剩余" + tmp + "个名额");
            text.setSpan(new ForegroundColorSpan(holder.betaTag.getResources().getColor(R.color.ColorTextStrong)), startSpanIndex, startSpanIndex + spanLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.descView.setText(text);
    }

    /**
     * The reservation count is always shown, after an optional short-review line. The offset 2
     * skips the two characters of "已有", so only the number is colored: 1200 colors four
     * characters.
     */
    private void bindReservationInfo(GameViewHolder holder, Game game) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (!CommonUtils.isEmpty(game.mShortReview)) {
            text.append(game.mShortReview);
            text.append("\n");
        }

        String tmp = String.valueOf(game.reservationCount);
        int spanLen = tmp.length();
        int startSpanIndex = text.length() + 2;
        text.append("已有" + tmp + "人预约");
        text.setSpan(new ForegroundColorSpan(holder.descView.getResources().getColor(R.color.ColorTextStrong)), startSpanIndex, startSpanIndex + spanLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.descView.setText(text);
    }

    /**
     * Shows a status badge only for beta games: 1 reads in testing, 2 testing soon and 3 ended,
     * each with its own text color and background. Non-beta games and any other status hide the
     * badge, so a recycled row does not keep an old badge.
     */
    private void bindBetaTag(GameViewHolder holder, Game game) {
        if (!game.isBetaGame()) {
            holder.betaTag.setVisibility(View.GONE);
        } else {
            switch(game.mBetaStatus) {
                case 1:
                    holder.betaTag.setText("内测中");
                    holder.betaTag.setTextColor(holder.betaTag.getResources().getColor(R.color.ColorTextLight));
                    holder.betaTag.setBackgroundResource(R.drawable.shape_green_round_ret_scorner);
                    holder.betaTag.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.betaTag.setText("即将开测");
                    holder.betaTag.setTextColor(holder.betaTag.getResources().getColor(R.color.ColorTextStrong));
                    holder.betaTag.setBackgroundResource(R.drawable.shape_green_round_ret_scorner_line);
                    holder.betaTag.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.betaTag.setText("已结束");
                    holder.betaTag.setTextColor(holder.betaTag.getResources().getColor(R.color.ColorTextLight));
                    holder.betaTag.setBackgroundResource(R.drawable.shape_gray_round_ret_scorner);
                    holder.betaTag.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.betaTag.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The pattern "###.#" keeps at most one decimal and drops a trailing zero: 7.46 prints as 7.5
     * and 9.0 as 9, each followed by 分.
     */
    private void bindReleasedInfo(GameViewHolder holder, Game game) {
        DecimalFormat formatter = new DecimalFormat("###.#");
        holder.scoreView.setText(formatter.format(game.ratingAvarage) + "分");
        holder.sizeView.setText(CommonUtils.formatFileSize(game.getDefaultPackageSize()));
        // A download count of zero hides the view instead of showing "0人下载".
        if (game.getDownloadCount() == 0) {
            holder.downloadCountView.setVisibility(View.GONE);
        } else {
            holder.downloadCountView.setVisibility(View.VISIBLE);
            holder.downloadCountView.setText(game.getDownloadCount() + "人下载");
        }

        // A null tag list counts as zero tags. Tags past the fifth are not shown, and unused tag
        // views are hidden, so a recycled row drops its old tags.
        int count = game.GetTags() == null ? 0 : game.GetTags().size();

        for (int i = 0; i < 5; ++i) {
            TextView textView = holder.tagViews.get(i);
            if (i < count) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(game.GetTags().get(i));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }
}
