/*
 * Turns a rich-content payload into a vertical list of text, quote, image and game rows.
 * setContent asks the registry to transform the info into markup. parseTags splits that markup
 * into typed regions using the inline labels the registry knows. parseElements then cuts each
 * region at comment-style tokens, so the text between tokens becomes text items and each token is
 * resolved into an item by the registry. The resulting elements list is shared by the adapter,
 * which maps each item's type code to a holder layout, by image holders, which open a pager over
 * imageUrls, and by game holders, which fetch details asynchronously and write them back into
 * their element. Every constructor runs initView, so the registry exists before setContent can use
 * it.
 */
package com.netease.bluebox.richeditor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.ypw.android.business.activity.ImagePagerActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.domain.model.RichViewInfo;
import com.netease.bluebox.view.NewDownloadStateView;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.CommonUtils;
import unnamed.DeviceInfo;
import unnamed.DrawableCache;
import unnamed.GameDataManager;
import unnamed.GameParser;
import unnamed.ImageHelper;
import unnamed.ImageParser;
import unnamed.LinkClickListener;
import unnamed.Logger;
import unnamed.ErrorReporter;
import unnamed.QuoteParser;
import unnamed.RichItemData.BaseItemData;
import unnamed.RichItemData.GameItemData;
import unnamed.RichItemData.ImageItemData;
import unnamed.RichItemData.PlainItemData;
import unnamed.RichItemData.TextItemData;
import unnamed.RichItemRegistry;
import unnamed.RichItemSpec;
import unnamed.Router;
import unnamed.TextParser;

/**
 * A RecyclerView whose rows are built from parsed rich content; callers configure selection and
 * style first, then call setContent.
 */
public class RichViewWidget extends RecyclerView {

    /**
     * Markup last produced by the registry in setContent, kept after it has been parsed into
     * elements.
     */
    String html;
    /**
     * URLs of the image elements in list order, rebuilt on every setContent; ImageItemData.index
     * points into this list when the pager is opened.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * The adapter reads every position from this list. setContent swaps in a new list instance,
     * and pending game loads compare by that identity to drop stale responses.
     */
    List<BaseItemData> elements = new ArrayList<>();
    RichAdapter adapter;
    private int textStyleRes = R.style.BodyL;
    /**
     * Forwards long presses on child rows to the widget's own performLongClick, so a listener on
     * the widget also sees them; returning false leaves the event unconsumed for the child's
     * default handling.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            performLongClick();
            return false;
        }
    };

    public void setTextStyleRes(int textStyleRes) {
        this.textStyleRes = textStyleRes;
    }

    public RichViewWidget(Context context) {
        super(context);
        initView();
    }

    public RichViewWidget(Context context, AttributeSet attrs) {

        super(context, attrs);
        initView();
    }

    public RichViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Order matters: the layout manager and adapter are attached, then the registry is built;
     * parser must be set before setContent, parseTags or parseElements run.
     */
    private void initView(){
        adapter = new RichAdapter();
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        setAdapter(adapter);
        registerParsers();
    }

    /**
     * Links tapped inside text and quote rows are opened through Router with the tapped URL and
     * the view's context.
     */
    private LinkClickListener linkListener = new LinkClickListener() {
        @Override
        public void onLinkClick(Context context, String link) {
            Router.builder()
                    .setUrl(link)
                    .open(context);

        }
    };
    /**
     * Read only when an HtmlHolder is constructed, so changing it after rows have been created
     * does not affect those rows.
     */
    private boolean textSelectable = false;

    public void setTextIsSelectable(boolean selectable) {
        this.textSelectable = selectable;
    }

    public void setContent(RichViewInfo _info) {
        // A null info is ignored and the previously shown content stays.
        if (_info == null) {
            return;
        }
        html = parser.transformView(7, _info);
        // parseElements returns a fresh list, which changes the reference that in-flight game
        // requests check.
        elements = parseElements(html, _info);
        imageUrls.clear();
        // Image items get consecutive ordinals matching their slots in imageUrls; e.g. elements
        // [text, image, game, image] give indexes 0 and 1 and two URLs.
        int index = 0;
        for (BaseItemData item : elements) {
            if (item.getType() == 2) {
                ImageItemData image = (ImageItemData) item;
                imageUrls.add(image.image.getUrl());
                image.index = index;
                index++;
            }
        }
        // A full refresh is used because the whole list instance has been replaced.
        adapter.notifyDataSetChanged();
    }

    /**
     * One parsed region of markup. end is the offset just past the matched tag, where its content
     * starts. content is cut when the next tag is found or at the end of the text. type is the
     * spec's findIndex result, or 0 for bare text.
     */
    static class RichTag {
        int type;
        String content;
        int end;
    }

    /**
     * Created in registerParsers; it supplies the label and token patterns and resolves tokens
     * into items.
     */
    RichItemRegistry parser;

    /**
     * Returns null when html is null or empty. Otherwise the labels of inline specs of kind 8 are
     * joined into an alternation; e.g. labels "a" and "b" give the pattern "</?(a|b)>". Empty
     * labels are appended without a separator.
     */
    List<RichTag> parseTags(String html) {
        List<RichTag> tags = null;
        if (!TextUtils.isEmpty(html)) {
            tags = new ArrayList<>();
            Deque<RichTag> openTags = new ArrayDeque<>();
            // create the pattern
            List<RichItemSpec> specItems = parser.itemsOfType(8);
            String regexType = "";
            for (RichItemSpec specItem : specItems) {
                if (specItem.isInline())
                    regexType = TextUtils.isEmpty(regexType)
                            || TextUtils.isEmpty(specItem.getLabel()) ?
                            regexType + specItem.getLabel() :
                            regexType + "|" + specItem.getLabel();
            }
            // Labels are inserted as regex source, not quoted, so any metacharacters in a label
            // take part in the match.
            Pattern htmlTagRegex = Pattern.compile("</?(" + regexType + ")>");
            Matcher matcher = htmlTagRegex.matcher(html);

            //match the pattern
            int startRegion = 0;
            while (matcher.find()) {
                int start = matcher.start();

                //add all text before tag
                String content = html.substring(startRegion, start);
                //只有第一个tag之前的内容添加为原始文本item，其他为非法文本
                if (startRegion == 0 && !CommonUtils.isEmpty(content)) {
                    RichTag textElement = new RichTag();
                    textElement.type = 0;
                    textElement.content = content;
                    tags.add(textElement);
                }
                startRegion = matcher.end();
                //add tag
                String tag = matcher.group();
                // For an opening tag, a region that is already open has its content cut at this
                // tag's start, but it stays on the stack.
                if (!tag.contains("</")) {
                    //start tag
                    start = matcher.start();
                    if (openTags.size() > 0) {
                        RichTag openTag = openTags.getLast();
                        openTag.content = html.substring(openTag.end, start);
                    }
                    RichTag openTag = new RichTag();
                      // The type comes from the first inline spec whose findIndex recognises the
                      // tag; if none does, it stays -1 and the tag is dropped.
                      for (RichItemSpec specItem : specItems) {
                          if (!specItem.isInline())
                              continue;
                          int index = specItem.findIndex(tag);
                          openTag.type = index;
                          if (index != -1) {
                              break;
                          }
                      }
                    openTag.end = matcher.end();
                    if (openTag.type != -1) {
                        tags.add(openTag);
                        // Type 0 regions are listed but not pushed, so no content is assigned to
                        // them here.
                        if (openTag.type != 0) {
                            openTags.addLast(openTag);
                        }
                    }
                } else {
                    //end tag
                    start = matcher.start();
                    if (openTags.size() > 0) {
                        RichTag openTag = openTags.getLast();
                        openTag.content = html.substring(openTag.end, start);
                        openTags.removeLast();
                    }
                    if (openTags.size() > 0) {
                        RichTag existTag = openTags.removeLast();
                        RichTag closeTag = new RichTag();
                        closeTag.end = matcher.end();
                        closeTag.type = existTag.type;
                        tags.add(closeTag);
                        openTags.addLast(closeTag);
                    }
                }
            }
            // Text after the last tag goes to the innermost region that is still open, or else
            // becomes a bare type 0 region.
            int totalLength = html.length();
            if (startRegion < totalLength) {
                //add rest of text as normal text
                if (openTags.size() > 0) {
                    RichTag openTag = openTags.getLast();
                    openTag.content = html.substring(openTag.end, totalLength);
                    openTags.removeLast();
                } else {
                    RichTag textElement = new RichTag();
                    textElement.type = 0;
                    textElement.content = html.substring(startRegion, totalLength);
                    tags.add(textElement);
                }
            }
        }
        return tags;
    }

    /**
     * Builds a token pattern from the tags of every kind-8 spec, whether inline or not. Tags "x"
     * and "y" give "<!--\s*(x|y)[0-9]+\s*-->", which matches "<!-- x12 -->". Each region's content
     * is split at these tokens. Text becomes a PlainItemData when the region type is 1 and a
     * TextItemData otherwise, and each token is resolved by the registry against info.
     */
    List<BaseItemData> parseElements(String html, RichViewInfo info) {
        List<BaseItemData> elements = new ArrayList<>();
        List<RichTag> tags = parseTags(html);
        if (!CommonUtils.isListEmpty(tags)) {
            String regexType = "";
            List<RichItemSpec> specItems = parser.itemsOfType(8);
            for (RichItemSpec specItem : specItems) {
                regexType = TextUtils.isEmpty(regexType)
                        || TextUtils.isEmpty(specItem.getTag()) ?
                        regexType + specItem.getTag() :
                        regexType + "|" + specItem.getTag();
            }
            for (RichTag tag : tags) {
                Pattern nestPattern = Pattern.compile("<!--\\s*(" + regexType + ")[0-9]+\\s*-->");
                // Regions that never received content are skipped.
                if (tag.content == null) {
                    continue;
                }
                Matcher nestMatcher = nestPattern.matcher(tag.content);
                int subStartRegion = 0;
                while (nestMatcher.find()) {
                    int nestStart = nestMatcher.start();
                    String content = tag.content.substring(subStartRegion, nestStart);
                    //add text element
                    if (!CommonUtils.isEmpty(content)) {
                        TextItemData textItem;
                        switch (tag.type) {
                            case 1:
                                textItem = new PlainItemData();
                                break;
                            default:
                                textItem = new TextItemData();
                                break;
                        }
                        textItem.text = content;
                        elements.add(textItem);
                    }
                    String ns = nestMatcher.group();
                    BaseItemData item = parser.resolveToken(ns, info);
                    // Tokens the registry cannot resolve yield null and add nothing.
                    if (item != null) {
                        elements.add(item);
                    }
                    // Moves past the whole token so the next text slice starts right after it.
                    subStartRegion = nestStart + ns.length();
                }
                int remaining = tag.content.length();
                // Any non-zero remainder after the last token becomes a text item, with no
                // emptiness check.
                if (subStartRegion < remaining) {
                    //add remaining text, if any
                    String content = tag.content.substring(subStartRegion, remaining);
                    TextItemData item;
                    switch (tag.type) {
                        case 1:
                            item = new PlainItemData();
                            break;
                        default:
                            item = new TextItemData();
                            break;
                    }
                    item.text = content;
                    elements.add(item);
                }
            }
            Logger.log(elements);
        }
        return elements;
    }

    /**
     * Four parsers are registered under their keys, and buildIndex is called only after all of
     * them have been added.
     */
    private void registerParsers(){
        parser = new RichItemRegistry();
        parser.addItem(0, new TextParser());
        parser.addItem(5, new QuoteParser());
        parser.addItem(1, new ImageParser());
        parser.addItem(10, new GameParser());
        parser.buildIndex();
    }

    /**
     * Maps element type codes to row layouts: 1 to text, 2 to image, 3 to game, 4 to quote, and
     * anything else to text. createItem handles exactly the view types getItemViewType can return.
     */
    class RichAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast holds because createItem only builds ElementHolder subclasses.
            onBindItem((ElementHolder) holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        public ElementHolder  createItem(ViewGroup parent, int viewType) {
            ElementHolder holder = null;
            switch (viewType) {
                case 0: {
                    //文本
                    holder = new HtmlHolder(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_richedit_text, parent, false));
                    break;
                }
                case 1: {
                    //图片
                    holder = new ImageHolder(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_richedit_image, parent, false));
                    break;
                }
                case 3: {
                    //游戏
                    View gameView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_richedit_game, parent, false);
                    // Game rows forward long presses to the widget like the other row kinds.
                    gameView.setLongClickable(true);
                    gameView.setOnLongClickListener(longClickListener);
                    holder = new GameHolder(gameView);
                    break;
                }
                // Quotes reuse HtmlHolder, so they bind exactly like text, only with a different
                // layout.
                case 4:
                    //引用
                    holder = new HtmlHolder(LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_richedit_quote, parent, false));
                    break;

            }
            return holder;
        }
        public void onBindItem(ElementHolder holder, int position) {
            // Each holder casts the item itself. The type mapping keeps this consistent: a type 2
            // item gets view type 1, which is an ImageHolder casting to ImageItemData.
            holder.bind(elements.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            switch (elements.get(position).getType()) {
                case 1: {
                    //文本
                    type = 0;
                    break;
                }
                case 2: {
                    //图片
                    type = 1;
                    break;
                }
                case 3: {
                    //游戏
                    type = 3;
                    break;
                }
                case 4:
                    //引用
                    type = 4;
                    break;
                default :
                    type = 0;
                    break;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }
    }

    /**
     * Base for every row holder; bind gets the element and its adapter position.
     */
    abstract class ElementHolder extends ViewHolder {

        public ElementHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(BaseItemData item, int index);
    }

    class ImageHolder extends ElementHolder {


        SimpleDraweeView image;

        public ImageHolder(View itemView) {
            super(itemView);

            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            // Long presses on the picture reach the widget through the shared forwarding listener.
            image.setOnLongClickListener(longClickListener);
            ImageHelper.tintImageView(image);
        }

        @Override
        void bind(BaseItemData _item, int index) {
            final ImageItemData item = (ImageItemData) _item;

            final int finalImageWidth;
            final int finalImageHeight;
            int measuredWidth = getMeasuredWidth();

            if (item.image.width <= measuredWidth) {
                finalImageWidth = item.image.width ;
                finalImageHeight = item.image.height ;
            } else {
                finalImageWidth = measuredWidth;
                finalImageHeight = item.image.height * measuredWidth / item.image.width;
            }
            ViewGroup.LayoutParams lps;
            lps = new FrameLayout.LayoutParams(finalImageWidth, finalImageHeight);
            //居中
            int space = (measuredWidth - finalImageWidth) / 2;
            ((FrameLayout.LayoutParams)lps).setMargins(space,CommonUtils.dpToPxDefault(8),space,CommonUtils.dpToPxDefault(8));
            image.setLayoutParams(lps);


            //hierarchy for image
            final Resources resources = getResources();
            GenericDraweeHierarchyBuilder hierarchy = new GenericDraweeHierarchyBuilder(resources)
                    //设置渐显动画时长
                    .setFadeDuration(300)
                    .setPlaceholderImage(item.image.width > item.image.height ? DrawableCache.getInstance().getPictureMiss1() : DrawableCache.getInstance().getPictureMiss2(), ScalingUtils.ScaleType.CENTER_CROP)
                    .setFailureImage(item.image.width > item.image.height ? DrawableCache.getInstance().getPictureMiss1() : DrawableCache.getInstance().getPictureMiss2(), ScalingUtils.ScaleType.CENTER_CROP);
            image.setHierarchy(hierarchy.build());

            //Resize
            ResizeOptions resizeOptions = null;
            // A zero dimension leaves resizeOptions null, so no decode size is requested.
            if (finalImageWidth != 0 && finalImageHeight != 0) {
                resizeOptions = new ResizeOptions(finalImageWidth, finalImageHeight);
            }

            //for image
            ImageHelper.loadImageFull(image,
                    ImageHelper.applyImagePreset(item.image.url, 7, item.image.width, item.image.height),
                    null, true, resizeOptions);

            // Clicking opens the pager at this image's ordinal over all the URLs; items whose
            // index is -1 get no listener from this bind.
            if (item.index != -1) {
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePagerActivity.start((Activity) v.getContext(),
                                item.index, imageUrls, true, true);
                    }
                });
            }
        }
    }

    /**
     * Shows text and quote items as HTML, with links routed through linkListener.
     */
    class HtmlHolder extends ElementHolder {

        HtmlTextView html;

        public HtmlHolder(View itemView) {
            super(itemView);
            html = (HtmlTextView) itemView.findViewById(R.id.html);
            html.setRemoveFromHtmlSpace(false);
            html.setOnTagListener(linkListener);
            // The selectable flag is taken once from the widget field, at construction.
            html.setTextIsSelectable(textSelectable);
            html.setLongClickable(true);
            html.setOnLongClickListener(longClickListener);
        }

        @Override
        void bind(BaseItemData _item, int index) {
            TextItemData item = (TextItemData) _item;

            // When the text is empty, setHtml is skipped and the view keeps whatever it showed
            // before.
            if (!TextUtils.isEmpty(item.text)) {
                html.setHtml(item.text);
            }
        }
    }

    /**
     * A game row has three states: loading (game not fetched, request pending), failed (shows a
     * retry hint or the server's message), and loaded (full game card).
     */
    class GameHolder extends ElementHolder {

        View gameView;
        SimpleDraweeView icon;
        TextView nameView;
        TextView scoreView;
        TextView descView;
        TextView downloadCountView;
        LinearLayout tagGroup;
        NewDownloadStateView downloadStateView;
        View infoGroup;
        TextView betaTagView;
        List<TextView> tagViews = new ArrayList<>();
        View loadingView;
        ImageView retryIcon;
        TextView textView;


        public GameHolder(View itemView) {
            super(itemView);

            gameView = itemView.findViewById(R.id.game);
            // The card starts hidden behind the loading view until game details arrive.
            gameView.setVisibility(View.INVISIBLE);
            loadingView = itemView.findViewById(R.id.loading);
            loadingView.setVisibility(View.VISIBLE);
            retryIcon = (ImageView) itemView.findViewById(R.id.retry_icon);
            retryIcon.setVisibility(View.GONE);
            textView = (TextView) itemView.findViewById(R.id.text);

            infoGroup = itemView.findViewById(R.id.info_group);
            downloadStateView = (NewDownloadStateView) itemView.findViewById(R.id.downloadstate);
            downloadStateView.setVisibility(View.GONE);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            ImageHelper.tintImageView(icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            scoreView = (TextView) itemView.findViewById(R.id.score);
            downloadCountView = (TextView) itemView.findViewById(R.id.download_count);
            tagGroup = (LinearLayout) itemView.findViewById(R.id.tag_group);
            descView = (TextView) itemView.findViewById(R.id.desc);
            descView.setTypeface(AppContext.getInstance().defaultTypeface);
            betaTagView = (TextView) itemView.findViewById(R.id.beta_tag);
            tagViews.add((TextView) itemView.findViewById(R.id.tag1));
            tagViews.add((TextView) itemView.findViewById(R.id.tag2));
            tagViews.add((TextView) itemView.findViewById(R.id.tag3));
            tagViews.add((TextView) itemView.findViewById(R.id.tag4));
            tagViews.add((TextView) itemView.findViewById(R.id.tag5));
        }

        /**
         * Fetches details on the io scheduler and delivers them on the main thread. Success stores
         * the game. onCodeValue only marks the item as tried, so bind shows retry. onCodeMessage
         * also stores the message as remark, so bind shows that text. Every path sets selected and
         * rebinds the row.
         */
        void loadGameDetail(final int gameId, final int position){
            final List<BaseItemData> requested = elements;
            ApiService.getInstance().api
                    .acquireGameDetail(gameId, DeviceInfo.getModel(), DeviceInfo.getManufacturer())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Game>() {
                        @Override
                        public void call(Game game) {
                            // The position is captured when the request starts. If elements is
                            // replaced before the response arrives, the response is ignored.
                            if (requested != elements) {
                                return;
                            }
                            // Assumes the same position in the same list still holds this
                            // GameItemData, which the identity check above guards.
                            GameItemData item = (GameItemData) elements.get(position);
                            item.game = game;
                            item.selected = true;
                            adapter.notifyItemChanged(position);
                        }
                    }, new ErrorReporter() {
                        @Override
                        public void onCodeValue(int code, int what) {
                            if (requested != elements) {
                                return;
                            }
                            GameItemData item = (GameItemData) elements.get(position);
                            item.selected = true;
                            adapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onCodeMessage(int code, String msg) {
                            if (requested != elements) {
                                return;
                            }
                            GameItemData item = (GameItemData) elements.get(position);
                            item.remark = msg;
                            item.selected = true;
                            adapter.notifyItemChanged(position);
                        }
                    });
        }

        @Override
        void bind(final BaseItemData _item, final int position) {
            final GameItemData item = (GameItemData) _item;
            if (item.game == null) {
                loadingView.setVisibility(View.VISIBLE);
                if (!item.selected) {
                    //load data async
                    textView.setText("游戏加载中...");
                    loadGameDetail(item.gameInfo.id, position);
                } else {
                    if (TextUtils.isEmpty(item.remark)) {
                        retryIcon.setVisibility(View.VISIBLE);
                        textView.setText("加载失败，点击重试");
                        loadingView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adapter.notifyItemChanged(position);
                                loadGameDetail(item.gameInfo.id, position);
                            }
                        });
                    } else {
                        retryIcon.setVisibility(View.GONE);
                        textView.setText(item.remark);
                    }
                }
                return;
            }

            // Loaded path: hide the loading view, show the card, and fill it from item.game.
            loadingView.setVisibility(View.GONE);
            gameView.setVisibility(View.VISIBLE);

            nameView.setText(item.game.getName());
            ImageHelper.loadImageDefault(icon, item.game.GetIconURI());

            downloadStateView.downloadController.setGame(item.game);

            bindGame(item.game);

            bindBetaTag(item.game);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameDataManager manager = GameDataManager.getInstance();
                    Game game = manager.getOrCreateGame(item.game.id);
                    if (game.canDetail()) {
                    }
                }
            });
        }

        /**
         * Checks are ordered: the iOS-only flag wins over everything, then unpublished, then beta,
         * then reservation; only a published, non-beta, non-reservation game shows score and tags.
         */
        private void bindGame(Game game) {
            if (game.mIsIOS) {
                descView.setText("该游戏暂无安卓正式版");
                tagGroup.setVisibility(View.GONE);
                infoGroup.setVisibility(View.GONE);
                descView.setVisibility(View.VISIBLE);
            } else {
                if (!game.isPublished) {
                    descView.setText("该游戏已通过审核，正在准备上架");
                    tagGroup.setVisibility(View.GONE);
                    infoGroup.setVisibility(View.GONE);
                    descView.setVisibility(View.VISIBLE);
                } else if (game.isBetaGame()) {
                    bindBetaGame(game);
                } else if (game.isReservationGame()) {
                    bindReservation(game);
                } else {
                    bindReleased(game);
                }
            }
        }

        /**
         * Builds the description: an optional short review plus newline, the beta description
         * (coloured for statuses 1 and 2, plain for 3), the beta type string, then a quota
         * sentence. currentPstion is the review length plus one for the newline, so the colour
         * span starts at the description.
         */
        private void bindBetaGame(Game game) {
            tagGroup.setVisibility(View.GONE);
            infoGroup.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int currentPstion = 0;
            if(!CommonUtils.isEmpty(game.mShortReview)){
                builder.append(game.mShortReview);
                builder.append("\n");
                currentPstion = game.mShortReview.length() + 1;
            }
            int descLength = 0;
            switch (game.mBetaStatus) {
                case 1:
                    if(!CommonUtils.isEmpty(game.mBetaDescription)){
                        descLength = game.mBetaDescription.length();
                        builder.append(game.mBetaDescription);
                        builder.setSpan(new ForegroundColorSpan(betaTagView.getResources().getColor(R.color.ColorTextStrong)), currentPstion, currentPstion + descLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case 2:
                    if(!CommonUtils.isEmpty(game.mBetaDescription)){
                    descLength = game.mBetaDescription.length();
                        builder.append(game.mBetaDescription);
                        builder.setSpan(new ForegroundColorSpan(betaTagView.getResources().getColor(R.color.ColorTextStrong)), currentPstion, currentPstion + descLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case 3:
                    if(!CommonUtils.isEmpty(game.mBetaDescription)){
                        builder.append(game.mBetaDescription);
                    }
                    break;
            }
            if (!CommonUtils.isEmpty(game.mBetaTypeString)) {
                builder.append(game.mBetaTypeString);
            }
            //剩余名额
            if (game.mQuota == 0) {
                int numLength = builder.length() + 3;
                builder.append(" 剩余0个名额");
                builder.setSpan(new ForegroundColorSpan(betaTagView.getResources().getColor(R.color.ColorTextSuperStrong)), numLength, numLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (game.mQuota > 0) {
                String quota = String.valueOf(game.mQuota);
                int numLength = quota.length();
                int spanPos = builder.length() + 3;
                builder.append(" " + "剩余" + quota + "个名额");
                builder.setSpan(new ForegroundColorSpan(betaTagView.getResources().getColor(R.color.ColorTextStrong)), spanPos, numLength + spanPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            descView.setText(builder);
        }

        /**
         * "已有" is two characters, so the count starts two past the current length; with an empty
         * builder and a count of 1234, the span 2..6 colours "1234".
         */
        private void bindReservation(Game game) {
            tagGroup.setVisibility(View.GONE);
            infoGroup.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if(!CommonUtils.isEmpty(game.mShortReview)){
                builder.append(game.mShortReview);
                builder.append("\n");
            }
            String countText = String.valueOf(game.reservationCount);
            int numLength = countText.length();
            int spanPos = builder.length() + 2;
            builder.append("已有" + countText + "人预约");
            builder.setSpan(new ForegroundColorSpan(descView.getResources().getColor(R.color.ColorTextStrong)), spanPos, numLength + spanPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            descView.setText(builder);
        }

        /**
         * Status 1, 2 and 3 each get their own label, text colour and background; any other
         * status, or a non-beta game, hides the tag. requestLayout follows so the changed text and
         * background are measured again.
         */
        private void bindBetaTag(Game game) {
            if (!game.isBetaGame()) {
                betaTagView.setVisibility(View.GONE);
            } else {
                switch (game.mBetaStatus) {
                    case 1:
                        betaTagView.setText("内测中");
                        betaTagView.setTextColor(betaTagView.getResources().getColor(R.color.ColorTextLight));
                        betaTagView.setBackgroundResource(R.drawable.shape_green_round_ret_scorner);
                        betaTagView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        betaTagView.setText("即将开测");
                        betaTagView.setTextColor(betaTagView.getResources().getColor(R.color.ColorTextStrong));
                        betaTagView.setBackgroundResource(R.drawable.shape_green_round_ret_scorner_line);
                        betaTagView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        betaTagView.setText("已结束");
                        betaTagView.setTextColor(betaTagView.getResources().getColor(R.color.ColorTextLight));
                        betaTagView.setBackgroundResource(R.drawable.shape_gray_round_ret_scorner);
                        betaTagView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        betaTagView.setVisibility(View.GONE);
                        break;
                }
                betaTagView.requestLayout();
            }
        }

        /**
         * Released games show their score, download count and tags; the score uses "###.#", so 7.0
         * shows as "7" and 8.36 as "8.4".
         */
        private void bindReleased(Game game) {
            tagGroup.setVisibility(View.VISIBLE);
            infoGroup.setVisibility(View.VISIBLE);
            descView.setVisibility(View.GONE);
            DecimalFormat decimalFormat = new DecimalFormat("###.#");
            scoreView.setText(decimalFormat.format(game.ratingAvarage) + "分");
            // A download count of zero hides the count view instead of showing "0".
            if (game.getDownloadCount() == 0) {
                downloadCountView.setVisibility(View.GONE);
            } else {
                downloadCountView.setVisibility(View.VISIBLE);
                downloadCountView.setText(game.getDownloadCount() + "人下载");
            }

            // A null tag list counts as zero tags. The first five tags fill the five slots in
            // order, unused slots are hidden, and any tags past the fifth are not shown.
            int c = game.GetTags() == null ? 0 : game.GetTags().size();

            for (int i = 0; i < 5; ++i) {
                TextView tv = tagViews.get(i);
                if (i < c) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText((CharSequence) game.GetTags().get(i));
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }
}
