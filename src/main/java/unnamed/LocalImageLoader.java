/*
 * Scans the device's external image store into in-memory folders, one per bucket plus an
 * all-images folder. observeBuckets emits the list once per subscription, running scanImages on
 * first use. scanImages reads image rows newest-modified first, groups them by bucket ID, then
 * attaches mini thumbnails in one extra query. itemMap keys images by ID so thumbnail rows can
 * find their image, and bucketMap keeps buckets in first-seen order. State is kept between
 * subscriptions, and the scan runs again only while loaded is false.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * 本地相册扫描器
 */
public class LocalImageLoader {
    private boolean loaded = false;//数据是否已扫描并加载到内存中了
    private ContentResolver resolver;
    private Map<Long, ImageItem> itemMap;//保存图片项信息
    private Map<String, ImageFolder> bucketMap;//保存相册文件夹信息
    /**
     * Not stored in bucketMap; observeBuckets puts it first in every emitted list.
     */
    private ImageFolder allBucket;

    public LocalImageLoader(ContentResolver resolver) {
        this.resolver = resolver;
        itemMap = new LinkedHashMap<>();
        bucketMap = new LinkedHashMap<>();
        allBucket = new ImageFolder();
        allBucket.name = "所有图片";
    }

    /**
     * 获取本地相册出的列表，所有图片为列表中的第一项
     *
     * @return 获取到的list
     */
    public Observable<List<ImageFolder>> observeBuckets() {
        return Observable.create(new Observable.OnSubscribe<List<ImageFolder>>() {
            @Override
            public void call(Subscriber<? super List<ImageFolder>> subscriber) {
                // The scan runs on the subscribing thread; loaded is set only at the end of
                // scanImages, so later subscriptions reuse the maps without querying again.
                if (!loaded) {
                    scanImages();
                }
                // A new list is built each time, but the folder objects inside it are the shared
                // ones held by this loader.
                List<ImageFolder> allBuckets = new ArrayList<>();
                allBuckets.add(allBucket);
                allBuckets.addAll(bucketMap.values());
                subscriber.onNext(allBuckets);
                subscriber.onCompleted();
            }
        });

    }

    /**
     * 扫描本地相册文件，将图片的相关信息保存到相册列表中
     */
    private void scanImages() {
        List<Long> imageIds = new ArrayList<>();

        //按照时间先后的顺序将图片进行排序
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.ORIENTATION
        };
        // No selection is passed, so every external image is read, ordered by modification date
        // with the newest first.
        Cursor cursor = MediaStore.Images.Media.query(resolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null,
                "date_modified DESC");

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ImageItem item = new ImageItem();
            item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            imageIds.add(item.id);
            // The item URI is the external images content URI with the row ID appended; ID 42 ends
            // in /42.
            item.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" +item.id;
            // The thumbnail field starts as the file path from the DATA column; the matching mini
            // thumbnail, if any, is stored separately in meta.
            item.thumbnail = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
            item.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
            item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)); //格式
            item.rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            item.description = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));//系统描述
            item.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)); //显示名称
            //日期
            item.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

            item.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)); //所在相册ID
            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)); //所在相册名称

            ImageFolder folder = getOrCreateBucket(item.bucketId, bucketName);
            // Rows without a bucket ID get no folder, yet are still kept in itemMap and so appear
            // in the all-images folder.
            if (folder != null) {
                folder.images.add(item);
            }
            itemMap.put(item.id, item);
        }
        cursor.close();

        loadThumbnails(imageIds);

        // LinkedHashMap keeps insertion order, so the all-images folder follows the newest-first
        // query order.
        allBucket.images.addAll(itemMap.values());
        loaded = true;
    }

    private ImageFolder getOrCreateBucket(String id, String name) {
        // Only the first row seen for a bucket ID sets its name; later rows reuse that folder. A
        // null ID returns null.
        if (id != null && !bucketMap.containsKey(id)) {
            ImageFolder folder = new ImageFolder();
            folder.coverPath = id;
            folder.name = name;
            bucketMap.put(id, folder);
        }
        return bucketMap.get(id);
    }

    private void loadThumbnails(List<Long> imageIds) {
        String[] thumbProjection = {
                Thumbnails._ID,
                Thumbnails.WIDTH,
                Thumbnails.HEIGHT,
                Thumbnails.IMAGE_ID,
                Thumbnails.KIND,
                Thumbnails.DATA,
        };
        // Builds a selection such as image_id IN (3,7,9) AND kind = 1, limiting results to the
        // scanned images and the mini thumbnail kind.
        String selectionClause = Thumbnails.IMAGE_ID + " IN "
                + "(" + TextUtils.join(",", imageIds) + ")"
                + " AND " + Thumbnails.KIND + " = " + Thumbnails.MINI_KIND;
        Cursor thumbCursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, selectionClause, null, Thumbnails.IMAGE_ID + " ASC");
        if (thumbCursor != null) {
            for (thumbCursor.moveToFirst(); !thumbCursor.isAfterLast(); thumbCursor.moveToNext()) {
                ImageMeta meta = new ImageMeta();
                meta.id = thumbCursor.getLong(thumbCursor.getColumnIndex(Thumbnails._ID));
                // The stored path is the thumbnail's content URI, which BucketAdapter loads as the
                // folder cover when present.
                meta.path = Thumbnails.EXTERNAL_CONTENT_URI + "/" + meta.id;
                meta.width = thumbCursor.getInt(thumbCursor.getColumnIndex(Thumbnails.WIDTH));
                meta.height = thumbCursor.getInt(thumbCursor.getColumnIndex(Thumbnails.HEIGHT));
                meta.kind = thumbCursor.getInt(thumbCursor.getColumnIndex(Thumbnails.KIND));
                meta.imageId = thumbCursor.getLong(thumbCursor.getColumnIndex(Thumbnails.IMAGE_ID));
                meta.thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(Thumbnails.DATA));
                // Thumbnails whose image ID is not positive or not among the scanned images are
                // ignored; if several rows match one image, the last one read wins.
                if (meta.imageId > 0) {
                    ImageItem item = itemMap.get(meta.imageId);
                    if (item != null) {
                        item.meta = meta;
                    }
                }
            }
            thumbCursor.close();
        }
    }
}
