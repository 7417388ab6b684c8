/*
 * Renders one battle record into a fixed layout of text, image and two-line stat views. initViews
 * must run first, because it looks up every child view and sizes the stat numbers. After that,
 * showBattle passes a BattleStats to bindData, which fills all the views in one pass. The
 * presenter arrives through setPresenter and is only stored. Errors go to ActivityErrorReporter,
 * using the activity that owns the inflated view.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.score.singlebattle.BattleModeView;
import com.netease.bluebox.view.TwoLineTextLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BattleRecordView extends ViewComponent implements BattleContract.ContractView {

  // 评级字母到图标资源的映射
  public static Map<String, Integer> gradeResMap = new HashMap<>();

  static {
    // Keys are the single letters that getGradeLetter returns; the five grades, S through D, each
    // map to their own drawable.
    gradeResMap.put("S", R.drawable.grade_s_300);
    gradeResMap.put("A", R.drawable.grade_a_300);
    gradeResMap.put("B", R.drawable.grade_b_300);
    gradeResMap.put("C", R.drawable.grade_c_300);
    gradeResMap.put("D", R.drawable.grade_d_300);
  }

  /**
   * The raw ContractView is implemented, so the argument is cast here; any object other than a
   * BattleStats throws ClassCastException.
   */
  @Override
  public void showBattle(Object item) {
    showBattle((BattleStats) item);
  }

  private BattleContract.Presenter presenter;
  private View itemView;
  private TextView nicknameView;
  private TextView serverNameView;
  private TextView timeView;
  private SimpleDraweeView avatarView;
  private TextView rankView;
  private TextView totalNumView;
  private BattleModeView modeIcon;
  private TextView modeText;
  private ImageView gradeView;
  private TextView ratingValueView;
  private TextView ratingChangeView;
  private TwoLineTextLayout killLayout;
  private TwoLineTextLayout damageLayout;
  private TwoLineTextLayout headShotLayout;
  private TwoLineTextLayout durationLayout;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_bluebox_singlebattle;
  }

  @Override
  protected void initViews(View itemView) {
    this.itemView = itemView;
    nicknameView = (TextView) itemView.findViewById(R.id.nickname);
    serverNameView = (TextView) itemView.findViewById(R.id.server_name);
    timeView = (TextView) itemView.findViewById(R.id.time);
    avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
    // 排名的颜色根据名次动态改变。
    rankView = (TextView) itemView.findViewById(R.id.rank);
    totalNumView = (TextView) itemView.findViewById(R.id.total_num);
    modeIcon = (BattleModeView) itemView.findViewById(R.id.icon_mode);
    modeText = (TextView) itemView.findViewById(R.id.mode_text);

    gradeView = (ImageView) itemView.findViewById(R.id.grade);
    ratingValueView = (TextView) itemView.findViewById(R.id.rating_value);
    // 评分无变化时隐藏，上涨与下降用不同颜色。
    ratingChangeView = (TextView) itemView.findViewById(R.id.rating_change);

    killLayout = (TwoLineTextLayout) itemView.findViewById(R.id.kill);
    damageLayout = (TwoLineTextLayout) itemView.findViewById(R.id.damage);
    headShotLayout = (TwoLineTextLayout) itemView.findViewById(R.id.head_shot);
    durationLayout = (TwoLineTextLayout) itemView.findViewById(R.id.duration);

    // getDimensionPixelSize returns pixels, so the size is applied with COMPLEX_UNIT_PX; only the
    // first line, the number, of each stat layout is resized.
    int size = itemView.getResources().getDimensionPixelSize(R.dimen.BodyXXL);
    killLayout.setFirstLineTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    damageLayout.setFirstLineTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    headShotLayout.setFirstLineTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    durationLayout.setFirstLineTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  @Override
  public void release() {
  }

  @Override
  public void setPresenter(BasePresenter presenter) {
    // Any BasePresenter that is not a BattleContract.Presenter fails this cast; the presenter is
    // stored by addListener and is not otherwise used here.
    addListener((BattleContract.Presenter) presenter);
  }

  public void showBattle(BattleStats data) {
    bindData(data);
  }

  @Override
  public void showError(Throwable e) {
    // itemView is null until initViews runs, so errors reported before then are dropped; the cast
    // assumes the view's context is an Activity.
    if (itemView != null) {
      new ActivityErrorReporter((Activity) itemView.getContext()).handleError(e);
    }
  }

  public void addListener(BattleContract.Presenter listener) {
    this.presenter = listener;
  }

  private void bindData(BattleStats item) {
    // A null item leaves every view as it was.
    if (item != null) {
      nicknameView.setText(item.roleName);

      // The server name comes from an id lookup; an unknown id clears the text by setting null.
      ServerInfo info = GameDataManager.getInstance().getServerById(item.server);
      serverNameView.setText(info == null ? null : info.serverName);
      // The avatar comes from the signed-in account, not from the record; with no current user,
      // loadImageDefault is given a null URL.
      String avatarUrl = AccountManager.getCurrentUser() == null ? null
                                          : AccountManager.getCurrentUser().avatar;

      ImageHelper.loadImageDefault(avatarView, avatarUrl);

      // createTime 以秒为单位
      timeView.setText(CommonUtils.formatDate(new Date(item.createTime * 1000L), "yyyy.MM.dd HH:mm"));

      rankView.setText(String.format("第%d名", item.rank));

      // Colour bands: rank 1 uses new_color_box_1, any rank up to 10 is white (including 0 or
      // negative values), and 11 and above are light gray. For example, rank 7 is white and rank
      // 23 is light gray.
      if (item.rank == 1) {
        rankView.setTextColor(rankView.getResources().getColor(R.color.new_color_box_1));
      } else if (item.rank <= 10) {
        rankView.setTextColor(Color.WHITE);
      } else {
        rankView.setTextColor(Color.LTGRAY);
      }

      totalNumView.setText("/本场人数" + item.totalCount);
      modeIcon.setMode(item.gameType);
      // Only gameType 1 gets the single-mode label; every other value, including 0, shows the
      // squad label, while modeIcon receives the raw value.
      if (item.gameType == 1) {
        modeText.setText("单人模式");
      } else {
        modeText.setText("小队模式");
      }

      gradeView.setImageResource(gradeResMap.get(item.getGradeLetter()));

      ratingValueView.setText("" + item.synthesisScore);
      // A zero change hides the line with GONE, which also frees its space in the layout.
      if (item.incRating == 0) {
        ratingChangeView.setVisibility(View.GONE);
      } else {
        ratingChangeView.setVisibility(View.VISIBLE);
        // 正增长
        if (item.incRating > 0) {
          ratingChangeView.setTextColor(ratingChangeView.getResources().getColor(R.color.ColorTextStrong));
        } else {// 变负数。
          ratingChangeView.setTextColor(ratingChangeView.getResources().getColor(R.color.ColorTextSuperStrong));
        }

        // %+d always prints a sign: 12 gives 综合评分+12 and -5 gives 综合评分-5.
        ratingChangeView.setText(String.format("综合评分%+d", item.incRating));
      }

      // Each stat is concatenated onto an empty string, so it shows as a plain, unformatted
      // number.
      killLayout.setText("" + item.kill, "击杀");
      damageLayout.setText("" + item.damage, "伤害");
      headShotLayout.setText("" + item.headShot, "爆头");
      // 生存时间由秒换算为分钟
      float time = item.combatTime / 60.f;
      // Float division keeps the fraction and %.1f rounds to one decimal: 95 seconds gives 1.583,
      // shown as 1.6min.
      durationLayout.setText(String.format("%.1fmin", time), "生存时长");
    }
  }
}
