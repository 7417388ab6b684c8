package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog with a title, a progress bar and the received/total size beside the percent.
 */
public class DownloadProgressDialog extends Dialog {
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView sizeView;
    private TextView percentView;

    public DownloadProgressDialog(Context context) {
        super(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        root.addView(titleView);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        sizeView = new TextView(context);
        row.addView(sizeView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        percentView = new TextView(context);
        percentView.setGravity(Gravity.END);
        row.addView(percentView);
        root.addView(row);

        setContentView(root);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * sizeText and percentText are shown as given; the bar follows done/total (0 while the total
     * is unknown).
     */
    public void updateProgress(String sizeText, String percentText, long done, long total) {
        sizeView.setText(sizeText);
        percentView.setText(percentText);
        progressBar.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
    }
}
