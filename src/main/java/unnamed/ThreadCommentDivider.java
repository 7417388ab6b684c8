/*
 * Inflates a fixed divider layout for thread comments and binds nothing to it.
 */
package unnamed;

import android.view.View;

import com.netease.bluebox.R;

public class ThreadCommentDivider extends RxViewComponent {
    @Override
    protected int getLayoutId() {
        return R.layout.division_thread_comment;
    }

    @Override
    protected void initViews(View view) {
    }
}
