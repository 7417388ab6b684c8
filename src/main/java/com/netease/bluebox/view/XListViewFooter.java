/*
 * Footer for XListView whose visible height is an inflated container's height, showing either a
 * rotating progress image or a hint text. setState ignores repeats of the current state. State 0
 * collapses the footer, 2 shows the spinner at 36 dp, and 3 shows the hint at 36 dp.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.netease.bluebox.R;

import unnamed.CommonUtils;

public class XListViewFooter extends LinearLayout {
    private Context context;
    private RelativeLayout container;
    private RelativeLayout content;
    public ImageView progressImage;
    public KzTextView hintView;
    private RotateAnimation rotateAnim;
    /**
     * Last state applied through setState; setVisiableHeight reads it to choose between hint and
     * spinner.
     */
    private int state = 0;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
        this.context = context;
        // The rotation animation is loaded in each constructor.
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        this.context = context;
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
    }

    /**
     * Showing the hint also stops the spinner's rotation and hides it.
     */
    private void setHintVisible(boolean visible) {
        if (visible) {
            progressImage.clearAnimation();
            progressImage.setVisibility(INVISIBLE);
            hintView.setVisibility(VISIBLE);
        } else {
            progressImage.setVisibility(VISIBLE);
            hintView.setVisibility(INVISIBLE);
        }
    }

    private void initView(Context context) {
        // The container starts at height 0, so the footer begins collapsed.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer,
                null);
        content = (RelativeLayout) container.findViewById(R.id.xlistview_header_content);
        addView(container, lp);
        // Keeps the content at the bottom while the container's height changes.
        setGravity(Gravity.BOTTOM);
        progressImage = (ImageView) findViewById(R.id.xlistview_header_progressbar);
        hintView = (KzTextView) findViewById(R.id.xlistview_header_hint);
        if (!isInEditMode())
            setHintVisible(false);
    }

    public void setState(int state) {
        if (state == this.state)
            return;
        switch (state) {
            case 0:
                // Leaving 2 or 3 sets 36 dp first, then the height always drops to 0 and the
                // rotation stops.
                if (this.state == 2) {
                    setVisiableHeight(CommonUtils.dpToPxDefault(36));
                    setHintVisible(false);
                    progressImage.setVisibility(INVISIBLE);
                } else if (this.state == 3) {
                    setVisiableHeight(CommonUtils.dpToPxDefault(36));
                }
                setVisiableHeight(0);
                setHintVisible(false);
                progressImage.clearAnimation();
                break;
            case 2:
                // When the footer has no height yet and sits directly in a ListView, selects the
                // last adapter position to bring it into view; 12 rows select 11.
                if (getHeight() <= 0 && getParent() instanceof ListView) {
                    ListView parent = (ListView) getParent();
                    parent.setSelection(parent.getAdapter().getCount() - 1);
                }
                setVisiableHeight(CommonUtils.dpToPxDefault(36));
                progressImage.startAnimation(rotateAnim);
                setHintVisible(false);
                break;
            case 3:
                // The hint is shown again after setVisiableHeight, because that call still sees
                // the old state.
                setVisiableHeight(CommonUtils.dpToPxDefault(36));
                progressImage.clearAnimation();
                setHintVisible(true);
                break;
            default:
                break;
        }
        this.state = state;
    }

    public void setVisiableHeight(int h) {
        if (h < 0)
            h = 0;
        container.getLayoutParams().height = h;
        container.requestLayout();
        // Hint visibility follows the stored state, which setState updates only after its branch
        // has run.
        if (state != 3) {
            setHintVisible(false);
        } else
            setHintVisible(true);
    }
}
