/*
 * Shared types for rich editor items: a serializable holder tracking an item's payload, presence
 * and position; an image subtype adding upload progress and a state code; an interface that builds
 * request data from view info and resolves URLs; and a callback for add, remove, move and update
 * events.
 */
package com.netease.bluebox.richeditor.item;

import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.RichEditInfo;
import com.netease.bluebox.domain.model.RichViewInfo;

import java.io.Serializable;

import unnamed.RichItemData;

public interface RichItemContract {
    class RichEditItemInfo<T> implements Serializable {
        public T data;
        public Boolean isExist = false;
        public Integer index = -1;
        public String uuid = "";

        /**
         * Resets presence and position only; data and uuid are kept.
         */
        public void clear() {
            isExist = false;
            index = -1;
        }

        public void setUuid(String cardName, String extraName) {
            // Appends the current time in milliseconds, so two calls with the same names in the
            // same millisecond give equal ids.
            uuid = cardName + "_" + extraName + "_" + System.currentTimeMillis();
        }
    }

    class ImageEditInfo extends RichEditItemInfo<ImageFile> {

        public String path;
        public String url;
        public int degree = 0;

        public static final int STATE_INIT = -1;
        public static final int STATE_SUCCESS = 0;
        public static final int STATE_FAILD = 1;
        public static final int STATE_UPLOAD = 2;
        public static final int STATE_WATTING = 3;

        /**
         * Upload progress is bytesUploaded out of totalBytesSize; both stay zero until set.
         */
        public int bytesUploaded = 0;
        public int totalBytesSize = 0;
        /**
         * Holds one of the STATE_ constants above.
         */
        public int state = STATE_INIT;

        public String errorMessage = "";

    }

    interface RichViewInfoProvider {
        RichItemData.BaseItemData buildRequest(String type, RichViewInfo deleteInfo);

        String resolveUrl(String url, RichViewInfo richViewInfo);
    }

    interface RichEditCallback {
        void onItemAdded(RichEditInfo imageEditInfo);

        void onItemRemoved(RichEditInfo richEditInfo);

        void onItemMoved(RichEditInfo richEditInfo);

        void onItemUpdated(RichEditInfo imageEditInfo);
    }


}
