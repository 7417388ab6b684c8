/*
 * Turns each Java command into a JavaScript statement RE.fn(args), with string arguments quoted as
 * JS literals. exec either evaluates that statement or queues it until onPageFinished. Page
 * callbacks arrive on the Bridge and are posted to the main thread before they touch html or call
 * listeners. The html field is the Java-side copy of the content, replaced by setHtml and by each
 * onTextChange report, and decoration reports pair it with the parsed style list. An
 * OnClickEventListener can swallow a whole touch gesture.
 */
package com.netease.bluebox.richeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Rich text editor for posts and comments: a WebView showing the editor page
 * (assets/richeditor/editor.html) whose script does the editing. Every command is sent to the
 * page as a call on its RE object; commands sent before the page has loaded wait and are sent in
 * order once it has. The page reports back through the "RichEditorBridge" object: the content
 * after each change, focus, the styles at the caret, links, images and messages. getHtml answers
 * with the last content set here or reported by the page.
 */
public class RichEditor extends WebView {

    /**
     * Styles the page reports as active at the caret.
     */
    public enum Type {
        BOLD,
        ITALIC,
        STRIKETHROUGH,
        H1,
        H2,
        BLOCKQUOTE
    }

    /**
     * Events of the page; override only the ones needed.
     */
    public static abstract class OnEventListener {
        public void onTextChange(String html) {
        }

        public void onFocusChange(boolean focused) {
        }

        /**
         * A message from the page, such as a refused insert; text is meant for the user.
         */
        public void onMessage(String source, String text) {
        }

        /**
         * The user asked to edit a link: the selected text and the link's html (empty for a new
         * link).
         */
        public void onLinkEdit(String selection, String html) {
        }

        public void onStatusChanged(boolean imageIndexChanged) {
        }

        public void onImageClick(String src, String id) {
        }

        public void onLinkClick(String href, String text) {
        }
    }

    public interface OnDecorationChangeListener {
        void onDecorationChanged(String html, List<Type> types);
    }

    /**
     * Asked on each tap on the editor; returning true consumes the tap.
     */
    public interface OnClickEventListener {
        boolean onClickEvent();
    }

    private static final String PAGE_URL = "file:///android_asset/richeditor/editor.html";
    private static final String BRIDGE_NAME = "RichEditorBridge";

    /**
     * Moves Bridge callbacks onto the UI thread, where html and the listeners are used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls made before the page finished loading, kept in call order.
     */
    private final List<String> pendingScripts = new ArrayList<>();
    /**
     * Set by onPageFinished and never reset, so scripts queue only until the first load finishes.
     */
    private boolean pageReady = false;
    /**
     * Empty rather than null, so getHtml never returns null.
     */
    private String html = "";
    private OnEventListener eventListener;
    private OnDecorationChangeListener decorationListener;
    private OnClickEventListener clickEventListener;
    /**
     * True from an ACTION_DOWN that the click listener consumed until that gesture's UP or CANCEL.
     */
    private boolean tapConsumed = false;

    public RichEditor(Context context) {
        this(context, null);
    }

    public RichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // The bridge is added before the page loads, so the page's script can reach
        // RichEditorBridge from its first run.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageReady();
            }
        });
        loadUrl(PAGE_URL);
    }

    private void onPageReady() {
        pageReady = true;
        // pageReady is set before the flush, so later calls go straight to the page; the queue is
        // copied and emptied, so each queued script runs once, in order.
        List<String> scripts = new ArrayList<>(pendingScripts);
        pendingScripts.clear();
        for (String script : scripts) {
            // A null callback means the page's return value is ignored.
            evaluateJavascript(script, null);
        }
    }

    /**
     * Sends one call to the page, or keeps it until the page has loaded.
     */
    protected void exec(String script) {
        if (pageReady) {
            evaluateJavascript(script, null);
        } else {
            pendingScripts.add(script);
        }
    }

    /**
     * Builds a single-quoted JavaScript string literal by escaping the characters that would end
     * or break it; null becomes a bare JS null. For example, it's becomes 'it\'s'.
     */
    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\'':
                    sb.append("\\'");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // JavaScript before ES2019 treats U+2028 and U+2029 as line ends inside string
                // literals, so they are escaped like \n.
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private void call(String function, String... args) {
        // Arguments are pasted raw, so callers pass quote()d strings or plain numbers and
        // booleans; call("focusElement", "'7'") gives RE.focusElement('7');.
        StringBuilder sb = new StringBuilder("RE.").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(args[i]);
        }
        sb.append(");");
        exec(sb.toString());
    }

    private static String cssColor(int color) {
        // Drops the alpha byte and writes the RGB part as six hex digits: 0xFF336699 gives
        // '#336699'.
        return quote(String.format("#%06X", 0xFFFFFF & color));
    }

    // ---- content ----

    public void setHtml(String contents) {
        // A null is stored as empty, so getHtml and the page agree on an empty editor.
        html = contents == null ? "" : contents;
        call("setHtml", quote(html));
    }

    /**
     * Returns the cached copy, not the live page; edits appear here only after the page's
     * onTextChange report has been posted and run.
     */
    public String getHtml() {
        return html;
    }

    public void insertHtml(String contents) {
        // html is not updated here; it changes only when the page reports through onTextChange.
        call("insertHtml", quote(contents));
    }

    /**
     * Inserts a block (such as a game card) under the given id, on its own line.
     */
    public void insertBlockHtml(String id, String contents) {
        call("insertBlockHtml", quote(id), quote(contents));
    }

    /**
     * Inserts an inline piece (such as an @user) under the given id at the caret.
     */
    public void insertInlineHtml(String id, String contents) {
        call("insertInlineHtml", quote(id), quote(contents));
    }

    public void insertText(String text) {
        call("insertText", quote(text));
    }

    public void insertImage(String url, String alt, String width, String height) {
        call("insertImage", quote(url), quote(alt), quote(width), quote(height));
    }

    /**
     * Inserts an image turned by degree (90, 180, 270); offset moves it back into its box.
     */
    public void insertRotatedImage(String url, String alt, String width, String height, String offset, int degree) {
        // degree goes as a bare number and the rest as strings, so 90 arrives in the page as a
        // number.
        call("insertRotatedImage", quote(url), quote(alt), quote(width), quote(height), quote(offset),
                String.valueOf(degree));
    }

    public void insertLink(String href, String title) {
        call("insertLink", quote(href), quote(title));
    }

    public void updateLink(String href, String title) {
        call("updateLink", quote(href), quote(title));
    }

    /**
     * Asks the page for the link at the caret; it answers through OnEventListener.onLinkEdit.
     */
    public void requestLink() {
        call("requestLink");
    }

    public void deleteBackward() {
        call("deleteBackward");
    }

    // ---- focus ----

    public void focusEditor() {
        // Takes Android focus first so the WebView receives key input, then asks the page to focus
        // its editing area.
        requestFocus();
        call("focus");
    }

    public void clearFocusEditor() {
        call("blurFocus");
    }

    /**
     * Puts the caret after the element with the given id.
     */
    public void focusElement(long id) {
        // The id is sent as a string: 42 becomes '42'.
        call("focusElement", quote(String.valueOf(id)));
    }

    // ---- styles ----

    public void setBold() {
        call("setBold");
    }

    public void setItalic() {
        call("setItalic");
    }

    public void setStrikeThrough() {
        call("setStrikeThrough");
    }

    public void setBlockquote() {
        call("setBlockquote");
    }

    public void setHr() {
        call("setHr");
    }

    /**
     * Turns the caret's block into the heading tag ("h1", "h2"), or back into a paragraph when it
     * already is one.
     */
    public void setHeading(String tag) {
        call("setHeading", quote(tag));
    }

    /**
     * Asks the page to report the styles at the caret again.
     */
    public void refreshState() {
        call("refreshState");
    }

    // ---- look ----

    public void setPlaceholder(String placeholder) {
        call("setPlaceholder", quote(placeholder));
    }

    public void setPlaceholderColor(int color) {
        call("setPlaceholderColor", cssColor(color));
    }

    public void setEditorFontColor(int color) {
        call("setTextColor", cssColor(color));
    }

    public void setEditorBackgroundColor(int color) {
        // Set on the view only; no call is sent to the page.
        setBackgroundColor(color);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Also sent to the page as CSS pixel strings, so 16 becomes '16px'.
        call("setPadding", quote(left + "px"), quote(top + "px"), quote(right + "px"), quote(bottom + "px"));
    }

    public void setKeyBoardStatus(boolean shown) {
        // Sent as a bare true or false literal.
        call("setKeyboardStatus", String.valueOf(shown));
    }

    /**
     * The height left visible above the keyboard, so the page can keep the caret in view.
     */
    public void setVisibleHeight(int height) {
        // Sent as a bare number, in the same pixel units the caller gives.
        call("setVisibleHeight", String.valueOf(height));
    }

    // ---- listeners ----

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {
        this.decorationListener = listener;
    }

    public void setOnClickEventListener(OnClickEventListener listener) {
        this.clickEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, on ACTION_DOWN; with no listener nothing is consumed.
            tapConsumed = clickEventListener != null && clickEventListener.onClickEvent();
        }
        // While consumed, every event of the gesture returns true without reaching the WebView, so
        // the page never sees the tap; the flag clears at UP or CANCEL so the next gesture is
        // asked again.
        if (tapConsumed) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                tapConsumed = false;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Turns the page's comma list into Type values, ignoring case and spaces; unknown names are
     * skipped, and null or empty gives an empty list. For example, 'bold, h1,underline' gives
     * [BOLD, H1].
     */
    static List<Type> parseTypes(String names) {
        List<Type> types = new ArrayList<>();
        if (TextUtils.isEmpty(names)) {
            return types;
        }
        for (String name : names.split(",")) {
            String n = name.trim().toUpperCase();
            for (Type type : Type.values()) {
                if (type.name().equals(n)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * What the page calls; calls come on a WebView thread and are handed to the main thread.
     */
    public class Bridge {
        /**
         * Each method posts a Runnable to mainHandler, because the page calls in on a WebView
         * thread; an event with no listener set is dropped.
         */
        @JavascriptInterface
        public void onTextChange(final String contents) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Keeps the cache in step with the page; null becomes empty, as in setHtml.
                    html = contents == null ? "" : contents;
                    if (eventListener != null) {
                        eventListener.onTextChange(html);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onFocusChange(final boolean focused) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onFocusChange(focused);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onDecorationChanged(final String names) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (decorationListener != null) {
                        // Passes the cached html, which already holds any onTextChange posted
                        // before this report, since both go through the same handler in order.
                        decorationListener.onDecorationChanged(html, parseTypes(names));
                    }
                }
            });
        }

        @JavascriptInterface
        public void onMessage(final String source, final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onMessage(source, text);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onLinkEdit(final String selection, final String linkHtml) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onLinkEdit(selection, linkHtml);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onStatusChanged(final boolean imageIndexChanged) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onStatusChanged(imageIndexChanged);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onImageClick(final String src, final String id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onImageClick(src, id);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onLinkClick(final String href, final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onLinkClick(href, text);
                    }
                }
            });
        }
    }
}
