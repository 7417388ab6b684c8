/*
 * Process-wide entry point for picking images. Callers set a limit and a callback, and start then
 * creates one view proxy and presenter pair and starts it. Later calls to start do nothing until
 * reset clears the pair, the callback and the limit. The presenter calls reset when its session
 * ends.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class ImageSelectManager {

    private static ImageSelectManager instance;
    private ImageSelectPresenter presenter;
    private ImageSelectViewProxy view;
    private SelectConfig config = new SelectConfig();

    private Callback callback;

    public static ImageSelectManager getInstance() {
        if (instance == null) {
            instance = new ImageSelectManager();
        }
        return instance;
    }

    public ImageSelectManager setMaxCount(int max) {
        // Zero or negative values are ignored, so the current limit is kept.
        config.maxCount = max > 0 ? max : config.maxCount;
        return this;
    }

    public ImageSelectManager setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start(Context context) {
        // The presenter check stops a second start from opening another selection while one is
        // still running.
        if (presenter == null) {
            view = new ImageSelectViewProxy(context);
            presenter = new ImageSelectPresenter(view,
                    new LocalImageLoader(context.getContentResolver()),
                    callback, config);
            presenter.start();
        }
    }

    public void reset() {
        presenter = null;
        view = null;
        callback = null;
        // Only maxCount is restored; the SelectConfig object itself is kept and handed to the next
        // presenter.
        config.resetToDefault();
    }

    public ImageSelectViewProxy getView() {
        return view;
    }

    public interface Callback {
        void onConfirm(List<ImageItem> images);

        void onCancel();
    }

    public static class SelectConfig {
        /**
         * This default is static and mutable, so changing it affects every later reset and every
         * new SelectConfig.
         */
        public static int defaultMaxCount = 1;
        public int maxCount = defaultMaxCount;

        public void resetToDefault() {
            maxCount = defaultMaxCount;
        }
    }


}
