/*
 * Base for views shown as chat list rows: callers inject context, presenter and position, then
 * inflateView builds the row from the subclass layout and runs initViews, and bindData fills it
 * for each item.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The base item can be placed in one recyclerview.
 */
public abstract class BaseChatItem implements ChatItem {

    protected Context context;
    protected View itemView;
    protected ChatPresenter presenter;
    protected int position;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPresenter(ChatPresenter presenter) {
        this.presenter = presenter;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public View inflateView(LayoutInflater inflater) {
        // Inflated with a null parent, so no container supplies layout params; initViews relies on
        // itemView already being set.
        itemView = inflater.inflate(getLayoutId(), null);
        initViews();
        return itemView;
    }

    protected <T extends View> T findView(int id) {
        return (T) itemView.findViewById(id);
    }

    public abstract void bindData(Object data);

    public void onRecycle() {
    }

    protected abstract int getLayoutId();
    protected abstract void initViews();
}
