/*
 * RecyclerView adapter that lists image folders, each row showing a cover, the folder name and its
 * image count. setBuckets and setSelectedBucket replace state and redraw the whole list. A row
 * gets the stronger text color when its folder is the same object as the selected one. Clicks go
 * from each view holder straight to the listener passed in the constructor, carrying the folder
 * last bound to that holder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.netease.bluebox.R;

import java.util.List;

/**
 * 相册列表Adapter
 */
public class BucketAdapter extends RecyclerView.Adapter<BucketAdapter.BucketViewHolder>{

    List<ImageFolder> buckets;
    BucketClickListener listener;
    ImageFolder selectedBucket;

    public BucketAdapter(BucketClickListener listener) {
        this.listener = listener;
    }

    public void setBuckets(List<ImageFolder> buckets) {
        this.buckets = buckets;
        notifyDataSetChanged();
    }

    public void setSelectedBucket(ImageFolder bucket) {
        this.selectedBucket = bucket;
        notifyDataSetChanged();
    }

    @Override
    public BucketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_bucket, parent, false);
        return new BucketViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(BucketViewHolder holder, int position) {
        ImageFolder bucket = buckets.get(position);
        // Selection is by reference identity, so a different ImageFolder instance with equal
        // contents is not shown as selected.
        holder.bind(bucket, bucket == selectedBucket);
    }

    @Override
    public int getItemCount() {
        // Until setBuckets is called the list is null and the adapter reports no rows.
        return buckets == null ? 0 : buckets.size();
    }

    public static class BucketViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView coverView;
        TextView nameView;

        ImageFolder bucket;
        BucketClickListener listener;

        public BucketViewHolder(View view, BucketClickListener listener) {
            super(view);
            coverView = (SimpleDraweeView) view.findViewById(R.id.cover);
            nameView = (TextView) view.findViewById(R.id.name);
            //相册tint色
            ImageHelper.tintImageView(coverView);
            ImageHelper.setFallbackImages(coverView, DrawableCache.getInstance().getIconMiss());
            this.listener = listener;
            // The listener reads the bucket field at click time, so it reports whichever folder
            // bind most recently stored in this recycled holder.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BucketViewHolder.this.listener != null) {
                        BucketViewHolder.this.listener.onBucketClick(v, bucket);
                    }
                }
            });
        }

        public void bind(ImageFolder bucket, boolean selected) {
            this.bucket = bucket;
            if (bucket != null) {
                // The cover comes from the first image only; a null or empty image list skips
                // loading entirely, leaving the view's current image in place.
                if (!CommonUtils.isListEmpty(bucket.images)) {
                    ImageMeta meta = bucket.images.get(0).meta;
                    // When a thumbnail was matched during scanning, its content URI is loaded;
                    // otherwise the full image URI is decoded with a 180 by 180 resize.
                    if (meta != null && meta.path != null) {
                        // 如果有缩略图缓存，加载缩略图，否则加载原图的裁剪
                        ImageHelper.loadImageDefault(coverView, meta.path);
                    } else {
                        ImageHelper.loadImageFull(coverView, bucket.images.get(0).uri, null, false, new ResizeOptions(180, 180));
                    }
                }
                // Label example: a folder named Camera with 12 images shows Camera（12）, using
                // full-width parentheses.
                int imagesCount = bucket.images == null ? 0 : bucket.images.size();
                nameView.setText(bucket.name + "（" + imagesCount + "）");
                if(selected) {
                    nameView.setTextColor(nameView.getResources().getColor(R.color.ColorStrongBody));
                }else {
                    nameView.setTextColor(nameView.getResources().getColor(R.color.ColorBody));
                }
            }
        }
    }

    public static interface BucketClickListener {
        void onBucketClick(View view, ImageFolder bucket);
    }
}
