/*
 * Shows a horizontal strip of ranked hot posts and opens a post's detail screen when one is
 * tapped. The presenter reaches the module through setPresenter, which stores it and passes it to
 * the adapter so that newly created row holders can report clicks. Loaded items go through
 * showDigs into the adapter, and listeners are then notified. A tap calls the presenter's
 * startDig, which comes back as showDigResult and starts the detail activity from the root view's
 * context.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import java.util.List;

public class HotPostsModule extends ViewComponent implements DigContract.DigView {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Created with the module, so it exists before initViews attaches it and before any presenter
     * is bound.
     */
    private HotPostsAdapter adapter = new HotPostsAdapter();
    private DigContract.DigPresenter presenter;

    @Override
    public void setPresenter(DigContract.DigPresenter p) {
        // Goes through addListener so that both the module and the adapter receive the presenter.
        addListener((DigContract.DigPresenter) p);
    }

    /**
     * Reports whether the adapter currently holds any items.
     */
    public boolean hasData() {
        // False until showDigs has delivered a non-empty list, because the adapter counts a null
        // list as zero items.
        return adapter.getItemCount() > 0;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.module_hotposts;
    }

    @Override
    protected void initViews(View rootView) {
        this.rootView = rootView;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The horizontal, non-reversed layout makes the posts scroll sideways in a single row.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outrect, View view, RecyclerView parent, RecyclerView.State state) {
                // A fixed 12 dp is converted to pixels, and every item gets that gap on its left.
                int spacing = CommonUtils.dpToPxDefault(12);
                // the last item also gets spacing on its right side
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                    outrect.set(spacing, 0, 0, 0);
                } else {
                    outrect.set(spacing, 0, spacing, 0);
                }
            }
        });
        // Item changes do not resize the strip itself, so the RecyclerView can skip a full
        // relayout when the data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void release() {

    }


    public void addListener(DigContract.DigPresenter e) {
        presenter = e;
        // Only holders created after this call receive the presenter, because each holder copies
        // it in its constructor.
        adapter.bindPresenter(e);
    }


    @Override
    public void showDigs(List<ThreadItem> items) {
        adapter.setItems(items);
        // Listeners get code 0 and no payload once the adapter has the new list.
        notifyListeners(0, null);
    }

    @Override
    public void showError(Throwable e) {

    }

    @Override
    public void showDigResult(int threadId) {
        if (rootView != null) {
            // The root view's context must be an Activity for this cast to hold, and the tag
            // "square_hot" is passed as the opening source.
            ThreadDetailActivity.start((Activity) rootView.getContext(), threadId, "square_hot");
        }
    }

    public static class HotPostViewHolder extends RecyclerView.ViewHolder {

        private DigContract.DigPresenter presenter;
        public ImageView rankIcon;
        public TextView lifeText;
        public TextView titleText;
        public ImageView lifeIcon;
        /**
         * Rewritten on every bind, so a recycled holder's click always reports the thread it
         * currently shows.
         */
        public int threadId;

        public HotPostViewHolder(View itemView, DigContract.DigPresenter p) {
            super(itemView);
            presenter = p;
            this.rankIcon = (ImageView) itemView.findViewById(R.id.rank);
            ImageHelper.tintImageView(this.rankIcon);
            this.lifeText = (TextView) itemView.findViewById(R.id.life);
            this.titleText = (TextView) itemView.findViewById(R.id.title);
            this.lifeIcon = (ImageView) itemView.findViewById(R.id.life_icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder built while the adapter had no presenter ignores taps.
                    if(presenter != null) {
                        presenter.startDig(threadId);
                    }
                }
            });
        }
    }

    public static class HotPostsAdapter extends RecyclerView.Adapter {

        /**
         * One badge for each of the first five ranks, indexed by adapter position 0 to 4.
         */
        public static final int[] rankDrawables = new int[]{
                R.drawable.no1,
                R.drawable.no2,
                R.drawable.no3,
                R.drawable.no4,
                R.drawable.no5
        };

        private List<ThreadItem> items;
        private DigContract.DigPresenter presenter;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindItem((HotPostViewHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public void setItems(List<ThreadItem> p) {
            items = p;
            notifyDataSetChanged();
        }

        public void bindPresenter(DigContract.DigPresenter e) {
            presenter = e;
        }


        public HotPostViewHolder createItemView(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, because RecyclerView adds the item view
            // itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotpost, parent, false);
            HotPostViewHolder hotPostViewHolder = new HotPostViewHolder(itemView, presenter);
            return hotPostViewHolder;
        }

        public void bindItem(HotPostViewHolder holder, int position) {
            ThreadItem item = items.get(position);
            // The check keeps rankDrawables inside its five entries; for example, position 4 shows
            // the fifth badge while position 5 hides the badge.
            if (position < 5) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                holder.rankIcon.setImageResource(rankDrawables[position]);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so titles line up across
                // ranked and unranked items.
                holder.rankIcon.setVisibility(View.INVISIBLE);
            }
            holder.titleText.setText(item.title);
            // Type 2 items show their score beside a hot icon, and every other type shows the
            // remaining time, formatted from seconds and prefixed with the Chinese word for
            // "remaining".
            if (item.type == 2) {
                holder.lifeIcon.setImageDrawable(VectorDrawableUtils.getVector(R.drawable.icon_36_hot));
                holder.lifeText.setText("" + item.score);
            } else {
                holder.lifeIcon.setImageDrawable(VectorDrawableUtils.getVector(R.drawable.icon_36_time));
                holder.lifeText.setText("剩余" + CommonUtils.formatDuration(item.seconds));
            }
            holder.threadId = item.id;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so nothing is bound before setItems runs.
            return items == null ? 0 : items.size();
        }
    }
}
