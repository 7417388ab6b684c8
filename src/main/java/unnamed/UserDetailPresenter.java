/*
 * Feeds two places: the header views that bindView finds and showUser fills, and the vlayout
 * adapters from getAdapter, in which AlbumAdapter shows showAlbum's images. updateAlbumHeader runs
 * after every album change and decides on the header from the album's count and the shortcut card.
 * Errors go to an ActivityErrorReporter and report results to a toast, both on the activity.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's details: avatar, nickname and intro in the page's header view, and the album section
 * (its header, an optional shortcut card and the pictures, three a row). The album header shows
 * only while there is something under it. Event to the listener: 0 with the user once loaded.
 */
public class UserDetailPresenter {

    private final Activity activity;
    private final SectionHeader albumHeader;
    private final ShortcutCard shortcutCard;
    private final AlbumAdapter albumAdapter = new AlbumAdapter();
    private ViewComponent.OnEventListener listener;
    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView introView;

    public UserDetailPresenter(Activity activity, SectionHeader albumHeader, ShortcutCard shortcutCard) {
        this.activity = activity;
        this.albumHeader = albumHeader;
        this.shortcutCard = shortcutCard;
        // Starts with an empty album, so the header stays hidden until showAlbum brings pictures
        // or the shortcut card is shown.
        albumAdapter.setItems(new ArrayList<ImageFile>());
        updateAlbumHeader();
    }

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    public void bindView(View view) {
        // showUser leaves the views alone until this has run. It checks only avatarView and relies
        // on all three views being set together here.
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
        nicknameView = (TextView) view.findViewById(R.id.nickname);
        introView = (TextView) view.findViewById(R.id.desc);
    }

    public List<DelegateAdapter.Adapter> getAdapter() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        // DelegateAdapter lays adapters out in list order: header, then the optional shortcut
        // card, then the grid.
        adapters.add(albumHeader.getAdapter());
        if (shortcutCard != null) {
            adapters.add(shortcutCard.getAdapter());
        }
        adapters.add(albumAdapter);
        return adapters;
    }

    public void showUser(User user) {
        if (avatarView != null) {
            ImageHelper.loadImage(avatarView, user.avatar);
            nicknameView.setText(user.nickname);
            introView.setText(user.intro);
        }
        if (listener != null) {
            // Fires even when the views are not bound yet.
            listener.onEvent(0, this, user);
        }
    }

    public void showAlbum(List<ImageFile> images) {
        albumAdapter.setItems(images);
        updateAlbumHeader();
    }

    public void showError(Throwable throwable) {
        new ActivityErrorReporter(activity).handleError(throwable);
    }

    /**
     * The answer to a report of the user, as a toast.
     */
    public void showReported(boolean success) {
        ToastUtils.show(activity, success ? "举报成功" : "举报失败，请重试");
    }

    private void updateAlbumHeader() {
        boolean empty = albumAdapter.getItemCount() == 0;
        // The card is told first whether the album is empty, and its isShown is read only
        // afterwards.
        if (shortcutCard != null) {
            shortcutCard.setSectionEmpty(empty);
        }
        // Example: with no pictures, a shown card keeps the header visible; with no pictures and
        // no card, the header is hidden.
        albumHeader.setShown(!empty || (shortcutCard != null && shortcutCard.isShown()));
    }

    private class AlbumAdapter extends DataListAdapter<ImageFile, RecyclerView.ViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            GridLayoutHelper helper = new GridLayoutHelper(3);
            // Without auto-expand, a last row of one or two pictures keeps one-third-width cells
            // instead of stretching.
            helper.setAutoExpand(false);
            helper.setHGap(CommonUtils.dpToPx(4));
            helper.setVGap(CommonUtils.dpToPx(4));
            return helper;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SimpleDraweeView image = new SimpleDraweeView(parent.getContext());
            // Fixed at 100dp high; the width fills the grid cell.
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(100)));
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageHelper.loadImage((SimpleDraweeView) holder.itemView, items.get(position).getUrl());
        }
    }
}
