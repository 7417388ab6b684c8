/*
 * Shows comment text either truncated, ending in a "...[显示全部]" suffix, or in full, ending in a
 * "[收起]" suffix, each suffix with its own color and size span. Both paths measure candidate
 * strings with buildLayout, a StaticLayout built from the view's paint, padding and line spacing,
 * and then set a SpannableString. The CommentInfo overloads prefix the content with "回复@nickname "
 * when there is a reply target and color that name span. expanded records which form was applied
 * last: true after setExpandText, false after applyCollapsedText.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

public class XExpandableTextView extends TextView {

  /**
   * Width given to buildLayout before horizontal padding is subtracted; every line count in this
   * class is measured against it.
   */
  private int layoutWidth = 0;
  /**
   * Line limit used instead of getMaxLines before Jelly Bean, where that getter is unavailable.
   */
  private int maxLinesLimit = 6;
  private boolean expanded = false;
  /**
   * Line count of the full text from the last setExpandText call; applyCollapsedText uses a local
   * of the same name and leaves this field unchanged.
   */
  private int fullLineCount = -1;
  private int collapsedLines = 5;
  private String fullText;
  private Context context;

  public XExpandableTextView(Context context) {
    super(context);
    this.context = context;
  }

  public XExpandableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public XExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  @Override
  public void setMaxLines(int maxLines) {
    maxLinesLimit = maxLines;
    super.setMaxLines(maxLines);
  }

  @Override
  public void setLines(int lines) {
    // Only records the value; TextView's own setLines is not called.
    collapsedLines = lines;
  }

  public void setExpandText(CharSequence text) {
    setExpandText(text, -1, -1, -1);
  }

  /**
   * Truncates only when the text needs more lines than the max-lines limit; getMaxLines returns -1
   * when no line limit is in effect, and then the whole text is shown with no suffix.
   */
  public void setExpandText(CharSequence text, int replyNamePosition, int replyContentPosition,
      int color) {
    fullText = text.toString();

    StaticLayout fullLayout = buildLayout(fullText);
    fullLineCount = fullLayout.getLineCount();
    int contentMaxLines = -1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      contentMaxLines = getMaxLines();
    } else {
      contentMaxLines = maxLinesLimit;
    }
    StringBuilder contentBuilder = new StringBuilder(fullText);
    boolean ellipsize = false;
    if (contentMaxLines != -1) {
      StaticLayout staticLayout = buildLayout(contentBuilder.toString());
      ellipsize = staticLayout.getLineCount() > contentMaxLines;
      if (ellipsize) {
        // First cut is at the end of the last allowed line, e.g. a limit of 3 keeps text up to
        // getLineEnd(2), trimmed.
        String content =
            fullText.substring(0, staticLayout.getLineEnd(contentMaxLines - 1)).trim();
        staticLayout = buildLayout(content + "...[显示全部]");
        // shorten the content until it fits together with the suffix
        while (staticLayout.getLineCount() > contentMaxLines) {
          int currentEnd = content.length() - 1;

          // Stops once the content is empty, so a suffix that alone exceeds the limit cannot loop
          // forever.
          if (currentEnd == -1) {
            break;
          }

          content = content.substring(0, currentEnd);
          staticLayout = buildLayout(content + "...[显示全部]");
        }
        // The "[显示全部]" part is appended separately below, so its span starts exactly at its first
        // character.
        contentBuilder = new StringBuilder(content);
        contentBuilder.append("...");
      }
    }

    int startSuffix = -1;
    int endSuffix = -1;
    if (ellipsize) {
      startSuffix = contentBuilder.length();
      contentBuilder.append("[显示全部]");
      endSuffix = contentBuilder.length();
    }

    SpannableString spannableString = new SpannableString(contentBuilder);
    // set suffix color
    if (startSuffix >= 0 && endSuffix > startSuffix) {
      spannableString.setSpan(
          new ForegroundColorSpan(context.getResources().getColor(R.color.ColorTextStrong)),
          startSuffix, endSuffix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      int textSize = context.getResources().getDimensionPixelSize(R.dimen.new_font_D);
      spannableString.setSpan(new AbsoluteSizeSpan(textSize), startSuffix, endSuffix,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // set name color
    int replyNameEnd = Math.min(replyContentPosition, spannableString.length());
    // The name span end is clamped to the text length because truncation may cut into the name; a
    // replyNamePosition or color of 0 or less skips the span, which covers the -1 defaults.
    if (replyNamePosition > 0 && replyNameEnd > replyNamePosition && color > 0) {
      spannableString.setSpan(
          new ForegroundColorSpan(context.getResources().getColor(color)),
          replyNamePosition, replyNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    setText(spannableString);
    expanded = true;
  }

  public void setExpandText(CommentInfo comment) {
    int replyNamePosition = -1;
    int replyContentPosition = -1;
    if (comment != null) {
      User replyUser = comment.replyUser;
      if (replyUser == null && comment.replyComment != null) {
        replyUser = comment.replyComment.user;
      }

      StringBuilder contentBuilder = new StringBuilder();
      if (replyUser != null) {
        contentBuilder.append("回复");
        replyNamePosition = contentBuilder.length();
        contentBuilder.append('@');
        contentBuilder.append(replyUser.nickname);
        contentBuilder.append(" ");
        replyContentPosition = contentBuilder.length();
      }
      contentBuilder.append(comment.getContent());

      if (replyNamePosition < 0) {
        setExpandText(contentBuilder.toString());
      } else {
        setExpandText(contentBuilder.toString(), replyNamePosition, replyContentPosition,
            R.color.ColorCommentLevel1);
      }
    }
  }

  /**
   * Same prefix building as the expand overload, but the text ends in the collapse suffix and is
   * never truncated.
   */
  public void setCollapseText(CommentInfo comment) {
    int replyNamePosition = -1;
    int replyContentPosition = -1;
    if (comment != null) {
      User replyUser = comment.replyUser;
      if (replyUser == null && comment.replyComment != null) {
        replyUser = comment.replyComment.user;
      }

      StringBuilder contentBuilder = new StringBuilder();
      if (replyUser != null) {
        contentBuilder.append("回复");
        replyNamePosition = contentBuilder.length();
        contentBuilder.append('@');
        contentBuilder.append(replyUser.nickname);
        contentBuilder.append(" ");
        replyContentPosition = contentBuilder.length();
      }
      contentBuilder.append(comment.getContent());

      if (replyNamePosition < 0) {
        setCollapseText(contentBuilder.toString());
      } else {
        applyCollapsedText(contentBuilder.toString(), replyNamePosition, replyContentPosition,
            R.color.ColorCommentLevel1);
      }
    }
  }

  private void applyCollapsedText(CharSequence text, int replyNamePosition,
      int replyContentPosition, int color) {
    fullText = text.toString();

    // Remove trivial characters
    String content = fullText.trim();

    // pad with '#' until the layout needs one more line, counting the added characters
    StaticLayout fullLayout = buildLayout(content);
    int contentLineCount = fullLayout.getLineCount();
    int fullLineCount = buildLayout(content + "[收起]").getLineCount();
    // The loop runs only when the suffix pushed the text onto an extra line; it then adds '#'
    // until the layout grows once more, leaving size as the number of characters that fill the
    // rest of that line. E.g. content on 2 lines and 3 with the suffix: padding stops at 4 lines.
    int currentLineCount = fullLineCount + 1;
    int size = 0;
    while (contentLineCount < fullLineCount && fullLineCount < currentLineCount) {
      content += "#";
      fullLineCount = buildLayout(content + "[收起]").getLineCount();
      size++;
    }

    // Drops the '#' padding and puts the same number of spaces before the suffix.
    String temp = content.substring(0, content.length() - size);
    for (int i = 0; i < size; i++) {
      temp += " ";
    }

    int startIndexOfLink = temp.length();
    temp += "[收起]";
    int endIndexOfLink = temp.length();
    SpannableString spannableString = new SpannableString(temp);
    // set name color
    if (replyNamePosition > 0 && replyContentPosition > 0 && color > 0) {
      spannableString.setSpan(
          new ForegroundColorSpan(context.getResources().getColor(color)),
          replyNamePosition, replyContentPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // set suffix color
    spannableString.setSpan(
        new ForegroundColorSpan(context.getResources().getColor(R.color.ColorTextStrong)),
        startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    int textSize = context.getResources().getDimensionPixelSize(R.dimen.new_font_D);
    spannableString.setSpan(new AbsoluteSizeSpan(textSize), startIndexOfLink,
        endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    setText(spannableString);
    expanded = false;
  }

  public void setCollapseText(CharSequence text) {
    applyCollapsedText(text, -1, -1, -1);
  }

  /**
   * Measures with the view's current paint and, from Jelly Bean on, its line spacing; older
   * versions use multiplier 1 and no extra spacing because those getters are missing there. Font
   * padding is not included.
   */
  private StaticLayout buildLayout(String source) {
    StaticLayout staticLayout;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      staticLayout =
          new StaticLayout(source, getPaint(), (layoutWidth - getPaddingLeft() - getPaddingRight()),
              Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(),
              false);
    } else {
      staticLayout =
          new StaticLayout(source, getPaint(), (layoutWidth - getPaddingLeft() - getPaddingRight()),
              Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);
    }
    return staticLayout;
  }
}
