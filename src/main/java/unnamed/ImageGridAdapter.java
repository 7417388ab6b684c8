/*
 * Shows a list of ImageItem objects as a three-column grid of thumbnails, each with a numbered
 * selection badge. The adapter creates each cell with a height computed from the screen width. The
 * view holder loads the picture either from the item's meta path or from its uri, and it reports
 * clicks to the ItemClickListener together with the bound item. updateItem sends the item as a
 * payload, so only the badge is rebound and the image is not reloaded.
 */
package unnamed;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.netease.bluebox.R;

import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    List<ImageItem> items;
    ItemClickListener listener;
    /**
     * The screen width minus 36 dp of spacing (3 × 8 plus 2 × 6), split into three. For example, a
     * 1080 px screen at 3x density gives (1080 − 108) / 3 = 324 px per cell. The value is computed
     * once, when the adapter is created.
     */
    int itemSize = (CommonUtils.getScreenWidth() - CommonUtils.dpToPxDefault(3 * 8 + 2 * 6)) / 3;

    public ImageGridAdapter(ItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_image_select, parent, false);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // When the inflater supplies no layout params, grid params are created so that the height
        // can still be set.
        if (lp == null) {
            lp = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Only the height is forced to itemSize; the width is left to the layout and the grid.
        lp.height = itemSize;
        view.setLayoutParams(lp);
        return new ImageViewHolder(view, listener, itemSize);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. Any payload, such as the item sent by
        // updateItem, refreshes only the badge and skips reloading the image.
        if (CommonUtils.isListEmpty(payloads)) {
            holder.bind(items.get(position));
        } else {
            holder.bindCheckState(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Until setItems is called, items is null and the grid shows nothing.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<ImageItem> list) {
        items = list;
        // list must be non-null, because its size is logged before the grid is refreshed.
        Logger.log("images count " + list.size());
        notifyDataSetChanged();
    }

    public void updateItem(ImageItem item) {
        if (items != null) {
            // indexOf depends on ImageItem equality. ImageItem does not override equals, so the
            // caller must pass the same instance that the list holds.
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, ImageItem imageItem);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public SimpleDraweeView image;
        public TextView checkbox;

        int imageSize;
        ImageItem item;

        public ImageViewHolder(View itemView, final ItemClickListener listener, int imageSize) {
            super(itemView);
            this.rootView = itemView;
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            checkbox = (TextView) itemView.findViewById(R.id.checkbox);
            this.imageSize = imageSize;
            ImageHelper.tintImageView(image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // item is read when the click happens, so the click reports whichever item
                        // was bound last to this reused holder.
                        listener.onItemClick(v, item);
                    }
                }
            });
        }

        public void bind(ImageItem item) {
            this.item = item;
            // A meta path takes priority over the uri. On the uri route, the picture is decoded
            // with ResizeOptions at imageSize on both sides.
            if (item.meta != null && item.meta.path != null) {
                ImageHelper.loadImageDefault(image, item.meta.path);
            } else {
                ImageHelper.loadImageFull(image, item.uri, null, false,
                        new ResizeOptions(imageSize, imageSize));
            }
            bindCheckState(item);
        }

        public void bindCheckState(ImageItem item) {
            // selectedIndex counts from 1. A value of 0 or less means the item is unselected,
            // which clears the badge text and its selected state.
            if (item.selectedIndex > 0) {
                checkbox.setText(String.valueOf(item.selectedIndex));
                checkbox.setSelected(true);
            } else {
                checkbox.setText("");
                checkbox.setSelected(false);
            }
        }
    }
}
