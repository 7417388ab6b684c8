/*
 * Copies views from an inflated layout into the fields of a ThreadLifeDivision, and later clears
 * them. bind looks up each id through the ButterKnife Finder and casts it to the field's declared
 * type. unbind sets each of those fourteen fields back to null, so the component no longer holds
 * the views.
 */
package com.netease.bluebox.thread.life;

import butterknife.ButterKnife;

import com.netease.bluebox.R;

public class ThreadLifeDivision$$ViewBinder<T extends ThreadLifeDivision> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails, with the quoted field description in its message, when an id is absent
   * from source. So the layout must contain every id listed here.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // The container is kept as a plain View, so only this lookup skips castView.
    target.mViewChunkTopk = finder.findRequiredView(source, R.id.chunk_topk, "field 'mViewChunkTopk'");
    target.mDescTitle = finder.castView(finder.findRequiredView(source, R.id.desc_title, "field 'mDescTitle'"), R.id.desc_title, "field 'mDescTitle'");
    target.mDescImmortal = finder.castView(finder.findRequiredView(source, R.id.desc_immortal, "field 'mDescImmortal'"), R.id.desc_immortal, "field 'mDescImmortal'");
    target.mDescAddlife = finder.castView(finder.findRequiredView(source, R.id.desc_addlife, "field 'mDescAddlife'"), R.id.desc_addlife, "field 'mDescAddlife'");
    target.mDescIcon = finder.castView(finder.findRequiredView(source, R.id.desc_icon, "field 'mDescIcon'"), R.id.desc_icon, "field 'mDescIcon'");
    target.mTextViewLife = finder.castView(finder.findRequiredView(source, R.id.life, "field 'mTextViewLife'"), R.id.life, "field 'mTextViewLife'");
    target.mTextViewScoreRank = finder.castView(finder.findRequiredView(source, R.id.score_rank, "field 'mTextViewScoreRank'"), R.id.score_rank, "field 'mTextViewScoreRank'");
    target.mTopUser0 = finder.castView(finder.findRequiredView(source, R.id.xm_user0, "field 'mTopUser0'"), R.id.xm_user0, "field 'mTopUser0'");
    target.mTopUser1 = finder.castView(finder.findRequiredView(source, R.id.xm_user1, "field 'mTopUser1'"), R.id.xm_user1, "field 'mTopUser1'");
    target.mTopUser2 = finder.castView(finder.findRequiredView(source, R.id.xm_user2, "field 'mTopUser2'"), R.id.xm_user2, "field 'mTopUser2'");
    target.mTopUser3 = finder.castView(finder.findRequiredView(source, R.id.xm_user3, "field 'mTopUser3'"), R.id.xm_user3, "field 'mTopUser3'");
    target.mTopUser4 = finder.castView(finder.findRequiredView(source, R.id.xm_user4, "field 'mTopUser4'"), R.id.xm_user4, "field 'mTopUser4'");
    target.mTextViewUserMore = finder.castView(finder.findRequiredView(source, R.id.xm_more, "field 'mTextViewUserMore'"), R.id.xm_more, "field 'mTextViewUserMore'");
    target.mBtnAddLife = finder.castView(finder.findRequiredView(source, R.id.addlife, "field 'mBtnAddLife'"), R.id.addlife, "field 'mBtnAddLife'");
  }

  /**
   * After this runs, the target's view fields are null, so its update methods must not run until
   * bind is called again.
   */
  @Override public void unbind(T target) {
    target.mViewChunkTopk = null;
    target.mDescTitle = null;
    target.mDescImmortal = null;
    target.mDescAddlife = null;
    target.mDescIcon = null;
    target.mTextViewLife = null;
    target.mTextViewScoreRank = null;
    target.mTopUser0 = null;
    target.mTopUser1 = null;
    target.mTopUser2 = null;
    target.mTopUser3 = null;
    target.mTopUser4 = null;
    target.mTextViewUserMore = null;
    target.mBtnAddLife = null;
  }
}
