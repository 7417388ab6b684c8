/*
 * Base for a reusable UI piece that owns one root view and fires typed events to listeners. The
 * root view is either inflated from the subclass's layout id or attached as an existing view.
 * Either way, initViews then receives it to look up children. Subclasses free their resources in
 * release.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 可根据listener监听事件的view组件
 */
public abstract class ViewComponent {
    /**
     * Callers get the event type, the component that fired it and the event data.
     */
    public interface OnEventListener {
        /**
         * 事件监听接口
         * @param type 事件类型
         * @param obj 事件源对象
         * @param data 事件数据
         */
        void onEvent(int type, Object obj, Object data);
    }

    private View rootView;
    protected List<OnEventListener> listeners = new ArrayList<OnEventListener>();

    public View inflate(ViewGroup parent, boolean attachToRoot) {
        int layoutId = getLayoutId();
        // A layout id of zero or below fails fast with an exception, before any inflation is
        // attempted.
        if (layoutId <= 0) {
            throw new IllegalStateException("Please check your layout id in resLayoutId() method");
        }
        // With attachToRoot true the inflater returns the parent rather than the inflated layout,
        // so rootView and initViews would then receive the parent.
        rootView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, attachToRoot);
        initViews(rootView);
        return rootView;
    }

    /**
     * 直接绑定视图
     * @param view 已构建好的子视图
     */
    public void attachView(View view) {
        // No layout id is needed on this path; initViews still runs, so subclasses see the same
        // setup either way.
        rootView = view;
        initViews(rootView);
    }

    public View getView() {
        // Returns null until inflate or attachView has been called.
        return rootView;
    }

    /**
     * 布局ID
     * @return 布局ID
     */
    protected abstract int getLayoutId();

    /**
     * 初始化子视图
     * @param view 父视图
     */
    protected abstract void initViews(View view);

    /**
     * 整个view组建的释放
     */
    public abstract void release();

    /**
     * 添加事件监听器
     *
     * @param listener
     */
    public void addListener(OnEventListener listener) {
        listeners.add(listener);
    }

    /**
     * 触发事件
     *
     * @param type 事件类型
     * @param obj  相关联的对象
     */
    protected void notifyListeners(int type, Object obj) {
        for (OnEventListener l : listeners) {
            // The component itself is passed as the source, and listeners run in the order they
            // were added.
            l.onEvent(type, this, obj);
        }
    }
}
