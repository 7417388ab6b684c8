/*
 * Shows a rank board as a DelegateAdapter section, inflating each row from the online friend item
 * layout. setRankList copies the given entries into the adapter's own list and redraws the whole
 * section. Binding then reads avatar, name and rating from that list.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.UserRank;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a rank board: avatar, "No.n name" and rating.
 */
public class RankAdapter extends DelegateAdapter.Adapter<RankAdapter.RankHolder> {

    private final List<UserRank> rankList = new ArrayList<UserRank>();

    public void setRankList(List<UserRank> list) {
        rankList.clear();
        // The entries are copied, so later changes to the caller's list do not show until the next
        // call; a null list throws here.
        rankList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        // All rows sit in a single column.
        return new LinearLayoutHelper();
    }

    @Override
    public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.online_friend_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RankHolder holder, int position) {
        UserRank rank = rankList.get(position);
        ImageHelper.loadImage(holder.avatar, rank.avatar);
        // rank counts from zero, so rank 0 shows as "No.1 name".
        holder.name.setText("No." + (rank.rank + 1) + " " + rank.nickName);
        // String.valueOf is used because setText(int) would treat the number as a resource id.
        holder.rating.setText(String.valueOf(rank.rating));
    }

    @Override
    public int getItemCount() {
        return rankList.size();
    }

    static class RankHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView rating;

        RankHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            rating = (TextView) itemView.findViewById(R.id.rating);
        }
    }
}
