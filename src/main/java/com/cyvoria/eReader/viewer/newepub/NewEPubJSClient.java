/*
 * Connects a WebView that shows one EPUB chapter with the native reader. It registers itself with
 * the WebView as a JavaScript interface, so page scripts can call the annotated methods, and most
 * of those calls are passed on to a NewEPubJSListener. In the other direction it builds the page
 * head (inline CSS from getCss, stylesheet links, script tags and a ready handler that pushes page
 * state into the scripts) and sends commands through sendJS, which posts each call to the Handler.
 * initCssParam sets orientation, colour mode, font level and the static paddings that the CSS
 * builders read, which is why getHtmlHead calls it first. The page-kind flags and setHtmlFileName
 * must be set before getHtmlHead, because the markup it returns captures their values at that
 * moment.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

public class NewEPubJSClient {
    private final String JS_TAG = "ePubReader";

    public static final String HTML_BODY_FIRST_DIV_CLASS = "EPubContents";
    public static final String HTML_BODY_SECOND_DIV_CLASS = "EPubContentDetail";
    /**
     * Set by setHtmlFileName and read in three places: jsLog messages, the fileType
     * classification, and the colophon height rule in getCss.
     */
    private String mHtmlFileName;

    private WebView mWebView;
    private Handler mHandler;
    private NewEPubJSListener mListener;
    /**
     * The default only holds until initCssParam overwrites it from the BookSetting.
     */
    private boolean mIsVertical = true;
    private boolean mIsDebug;

    /**
     * Switched by setCssFullImagePaddingStyle and setCssDefaultImagePaddingStyle. When true,
     * getCss builds the cover layout, getHtmlHead adds no stylesheet links, and sendInitCSS sends
     * initCoverPage instead of initContentPage.
     */
    private boolean isFullImage = false;
    private boolean isContentImage = false;
    private boolean isImageLinkMap = false;

    /**
     * Only stored and returned here; nothing in this class writes it into markup or scripts.
     */
    private boolean isLinkOnSVG = false;

    private boolean isTitlePage = false;

    private boolean isColophonPage = false;
    /**
     * Fixed at construction. It selects the BookLife stylesheets, the 1–11 font range and the
     * fixed 5px paddings.
     */
    private boolean mIsBookLife;

    /**
     * Only "rtl", compared case-insensitively, counts as right-opening; any other value is treated
     * as left. getHtmlHead and getCss call a method on this value, so it must not be null.
     */
    private String mDirection;// rtl 右开 ltr 左开

    /**
     * Derived from the file name in setHtmlFileName. It is passed to setDirection in the page
     * script, and getCss uses it to exempt BookLife title and colophon pages from the image size
     * limits.
     */
    private int fileType = 0;// 0:Cover, 1:title, 2:TOC 3:Others(Content) 4:front matter 5:colophon

    private NewEPubRenderView.NewEPubRenderInsideListener mRenderListener;

    /**
     * Static, so every instance shares the last values written by initCssParam. Both are -1 until
     * then, which would make a 720px page produce a content width of 722.
     */
    private static int PAGE_PADDING_HEIGHT = -1;
    private static int PAGE_PADDING_WIDTH = -1;
    /**
     * Both levels are inserted unquoted into the initContentPage call, so they must stay numeric
     * text.
     */
    private String mFontLevel = "3";
    private String mSpacingLevel = "1";
    private boolean mIsNightMode = false;// 是否夜间模式 true：夜间

    // 选中颜色模式 0.默认1.夜间 2.护眼
    private int mReaderColorMode = 0;

    /**
     * Until initCssParam runs, the font level is "6" for BookLife and "3" otherwise. Interfaces
     * added to a WebView become visible to pages loaded after the call, so the constructor must
     * run before the chapter is loaded.
     */
    public NewEPubJSClient(WebView webView, Handler handler,
                           NewEPubJSListener listener, NewEPubRenderView.NewEPubRenderInsideListener renderListener, boolean isBookLife, String direction) {
        mWebView = webView;
        mHandler = handler;
        mListener = listener;
        mIsDebug = false;
        mIsBookLife = isBookLife;
        mDirection = direction;
        mRenderListener = renderListener;
        mFontLevel = mIsBookLife ? "6": "3";
        mWebView.addJavascriptInterface(this, JS_TAG);
    }

    /**
     * tagName is ignored. The file name is added to each message so log lines can be traced back
     * to the chapter that wrote them.
     */
    @JavascriptInterface
    public void jsLog(String tagName, String msg) {
        Log.d("jsLog", "File: " + mHtmlFileName + " message: " + msg);
    }

    // -----JS调用JAVA方法的接口-----
    @JavascriptInterface
    public void jsError(String msg) {
    }

    /**
     * Calls from the page arrive here and are discarded.
     */
    @JavascriptInterface
    public void jsToast(String msg) {
    }

    /**
     * The strings are parsed in the order page width, content width, orientation. If one parse
     * throws, the values parsed before it keep their results and the rest stay 0 or false. For
     * example, "600" as page width and "abc" as content width gives 600, 0 and false. The listener
     * receives the page width as its second argument.
     */
    @JavascriptInterface
    public void onInitContentWidth(String contentWidth, String pageWidth,
                                   String verticalParam) {
        float contentWidthFloat = 0;
        boolean isVertical = false;
        float pageWidthFloat = 0;
        try {
            pageWidthFloat = Float.parseFloat(pageWidth);
            contentWidthFloat = Float.parseFloat(contentWidth);
            isVertical = Boolean.parseBoolean(verticalParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListener != null) {
            mListener.onInitContentWidthDone(contentWidthFloat, pageWidthFloat,
                    isVertical);
        }
    }

    /**
     * Toast codes 7 and 8 are the only two this class sends; what they display is decided by the
     * listener.
     */
    @JavascriptInterface
    public void showUnLoginToast() {
        if (mListener != null) {
            mListener.onShowToast(7);
        }
    }

    @JavascriptInterface
    public void showVerticalNoSupportDrawlineToast() {
        if (mListener != null) {
            mListener
                    .onShowToast(8);
        }
    }

    /**
     * The width reported by the page is passed on unchanged.
     */
    @JavascriptInterface
    public void setContentWidthReturn(float width) {
        mListener.setContentWidthReturn(width);
    }

    /**
     * 设置非闭合标记
     *
     * @param className
     * @param isHighlightText
     */
    @JavascriptInterface
    public void setHightLightContent(String className, String isHighlightText) {
        // Boolean.valueOf returns true only for "true" in any case; any other text, including
        // null, gives false rather than an exception.
        boolean high = false;
        try {
            high = Boolean.valueOf(isHighlightText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mListener.setHightLightContent(className, high);
    }

    @JavascriptInterface
    public void onClickBody() {
        mListener.onClickBody();
    }

    @JavascriptInterface
    public void onClickLink(String url) {
        mListener.onClickLink(url);
    }

    @JavascriptInterface
    public void onClickImg(String url) {
        mListener.onClickImg(url);
    }

    /**
     * The audio and video callbacks pass both strings from the page through unchanged and in the
     * same order.
     */
    @JavascriptInterface
    public void onPlayAudio(String src,String url){
        mListener.onPlayAudio(src, url);
    }

    @JavascriptInterface
    public void onPlayVideo(String src,String url){
        mListener.onPlayVideo(src, url);
    }

    /**
     * Arguments are passed on by position, so the listener receives className as its sixth
     * parameter whatever that parameter is named.
     */
    @JavascriptInterface
    public void selectionChangedReturn(String selectionText, String startId,
                                       String endId, String startOffset, String endOffset, String className) {
        mListener.selectionChangedReturn(selectionText, startId, endId,
                startOffset, endOffset, className);
    }

    @JavascriptInterface
    public void onJumpPageFinished(int totle) {
        if (mListener != null) {
            mListener.onJumpPageFinished(totle);
        }
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread. Posting to the handler
     * moves the work onto the handler's thread, and the 500 ms delay gives the page that long
     * before initContentWidth is requested. sendJS then posts once more.
     */
    @JavascriptInterface
    public void onInitPageFinished() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 页面加载完成后加载显示配置
                sendInitContentWidth();
            }
        }, 500);
    }

    /**
     * values must not be null. The empty string produces a null array, and "a;;;b" produces ["a",
     * "b"].
     */
    @JavascriptInterface
    public void onGetHighLightTagList(String values) {
        String[] tags = null;
        if (mListener != null && !values.equals("")) {
            tags = values.split(";;;");
        }
        mListener.setHighLightTagList(tags);
    }

    /**
     * Builds the complete head element. Every per-page flag, the login state and the page sizes
     * are read once here and written as literal values into the ready handler, so later changes
     * only reach the next page that is built.
     */
    public String getHtmlHead(int styleResId, BookSetting setting) {
        // 初始化页边距等相关属性
        initCssParam(setting);
        // Without a render listener, all four sizes stay 0 and the generated script receives
        // zeros.
        int pageWidth = 0; // 页面宽度
        int pageHeight = 0; // 页面高度
        int screenWidth = 0; // 设备宽度
        int screenHeight = 0; // 设备高度
        if (mRenderListener != null) {
            pageWidth = mRenderListener.getPageWidth();
        }

        if (mRenderListener != null) {
            pageHeight = mRenderListener.getPageHeight();
        }

        if (mRenderListener != null) {
            screenWidth = mRenderListener.getScreenWidth();
        }

        if (mRenderListener != null) {
            screenHeight = mRenderListener.getScreenHeight();
        }

        // Content size is the page size minus the padding on both sides. For example, a phone at
        // font level 3 has a width padding of 30 and a height padding of 80, so a 720×1280 page
        // gives 660×1120. BookLife padding is 5, which gives 710×1270.
        int contetWidth = pageWidth - PAGE_PADDING_WIDTH * 2;
        int conteHeight = pageHeight - PAGE_PADDING_HEIGHT * 2;

        boolean isLogin = PersonalLogic.getInstance().isLogin();

        StringBuffer pageStyle=new StringBuffer("<head>");

        pageStyle.append(getCss());

        // The current user's bright-font night-mode preference chooses between the base stylesheet
        // and its _v2 variant.
        boolean isBrightNightMode = UserPreferencesManager.getInstance()
                .getNightModeUseBrightFontcolor(SystemManager.getInstance().getCurrentUser());

        //如果不是全图
        if (!isFullImage) {
            // BookLife pages link only their own article stylesheet. Other books add a pad or
            // phone stylesheet after the base one, so the device-specific rules come later in the
            // cascade.
            if (mIsBookLife) {
                if (!isBrightNightMode) {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_booklife.css\" />");
                } else {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_booklife_v2.css\" />");
                }
            } else {

                if (!isBrightNightMode) {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article.css\" />");
                } else {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_v2.css\" />");
                }

                if (SystemManager.getInstance().isPad() || SystemManager.getInstance().isPad768()) {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_pad.css\" />");
                } else {
                    pageStyle.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/NewEPubJS/style_article_phone.css\" />");
                }
            }
        }


        // jQuery is loaded first because the inline ready handler uses $. rangy-core comes before
        // rangy-serializer, which extends it.
        pageStyle.append("<script src='file:///android_asset/jquery-3.4.1.min.js'></script>"

                + "<script src='file:///android_asset/NewEPubJS/PageController.js'></script>"
                + "<script src='file:///android_asset/NewEPubJS/Selection.js'></script>"

                + "<script src='file:///android_asset/NewEPubJS/HighLightController.js'></script>"
                + "<script src='file:///android_asset/rangy-core.js'></script>"
                + "<script src='file:///android_asset/rangy-serializer.js'></script>"
                + "<script src='file:///android_asset/jpntext.js'></script>"


                + "<script>$(document).ready(function(){");

        boolean isRight = false;
        if (mDirection.equalsIgnoreCase("rtl")) {
            //rtl 右开
            isRight = true;
        }

        // The setters run before readyFun2, so the page state is in place when it starts. Booleans
        // are written as bare true or false literals, and sizes are passed as quoted strings.
        // setIsCoverPage receives the full-image flag.
        pageStyle.append("setIsDeBug(" + mIsDebug + ");")
                .append("setIsVertical(" + mIsVertical + ");")
                .append("setIsLogin(" + isLogin + ");")
                .append("setIsBookLife(" + mIsBookLife + ");")

                .append("setDivClass('" + HTML_BODY_FIRST_DIV_CLASS + "'"
                        + ", '" + HTML_BODY_SECOND_DIV_CLASS + "');")
                .append("setPageSize(" + "'" + contetWidth + "', " + "'" + conteHeight
                        + "');")
                .append("setOriPageSize(" + "'" + pageWidth + "', " + "'" + pageHeight
                        + "');")
                .append("setScreenSize(" + "'" + screenWidth + "', " + "'" + screenHeight
                        + "');")
                .append("setIsCoverPage(" + isFullImage + ");").append(
                "setIsContentImage(" + isContentImage + ");").append("setIsImageLinkMap(" + isImageLinkMap + ");")
                .append(
                         "setIsTitlePage(" + isTitlePage + ");")
                        .append("setIsColophonPage(" + isColophonPage + ");")
                        .append("setIsPad(" + SystemManager.getInstance().isPad() + ");")
                        .append("setDirection(" + isRight + "," + fileType + ");")

                .append("readyFun2();});</script>");
        return pageStyle.toString();
    }

    /**
     * 设置HTML文件名称
     */
    public void setHtmlFileName(String htmlFileName) {
        mHtmlFileName = htmlFileName;
        // Lower-cased substring tests run in a fixed order and the first match wins. For example,
        // "P-TOC-01.xhtml" gives 2, and a name containing both "p-cover" and "p-toc" gives 0. The
        // name must not be null.
        if (mHtmlFileName.toLowerCase().contains("p-cover")) {
            //封面
            fileType = 0;
        } else if (mHtmlFileName.toLowerCase().contains("p-titlepage")) {
            //题目扉
            fileType = 1;
        } else if (mHtmlFileName.toLowerCase().contains("p-toc")) {
            //目次
            fileType = 2;
        } else if (mHtmlFileName.toLowerCase().contains("p-fmatter")) {
            //前付
            fileType = 4;
        } else if (mHtmlFileName.toLowerCase().contains("p-colophon")) {
            //奥付
            fileType = 5;
        } else {
            // Any name without one of the five markers counts as content.
            fileType = 3;
        }
    }

    /**
     * 获取全文图片标志
     */
    public boolean isCssFullImage() {
        return isFullImage;
    }

    // 是否是内容部分的图片显示
    public boolean isContentImage() {
        return isContentImage;
    }

    /**
     * The page-kind flags below are read only when getHtmlHead or getCss builds markup, so they
     * must be set before the head for the page is generated.
     */
    public void setContentImage(boolean isContentImage) {
        this.isContentImage = isContentImage;
    }

    public boolean isImageLinkMap() {
        return isImageLinkMap;
    }

    public void setImageLinkMap(boolean imageLinkMap) {
        isImageLinkMap = imageLinkMap;
    }

    // 是否是题目扉页
    public boolean isTitlePage() {
        return isTitlePage;
    }

    public void setTitlePage(boolean isTitlePage) {
        this.isTitlePage = isTitlePage;
    }

    // 是否是题目跳转在SVG上面
    public boolean isLinkOnSVG() {
        return isLinkOnSVG;
    }

    public void setIsLinkOnSVG(boolean isLinkOnSVG) {
        this.isLinkOnSVG = isLinkOnSVG;
    }

    // 是否是奥付页
    public boolean isColophonPage() {
        return isColophonPage;
    }

    public void setColophonPage(boolean isColophonPage) {
        this.isColophonPage = isColophonPage;
    }

    /**
     * The fields are read when the runnable runs, 100 ms later, not when this method is called;
     * sendJS then posts the script again. For example, a default-colour page at font level 3 sends
     * initContentPage(0, 3, 2);.
     */
    public void sendInitCSS() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuffer styleBuf = new StringBuffer();// 样式主控
                if (isFullImage) {
                    styleBuf.append("initCoverPage();");
                } else {
                    styleBuf.append("initContentPage(" + mReaderColorMode + ", "
                            + mFontLevel + ", " + mSpacingLevel + ");");
                }
                sendJS(styleBuf.toString());
            }
        }, 100);
    }

    /**
     * 页面初始化JS调用
     */
    public void sendInitContentWidth() {
        sendJS("initContentWidth();");
    }

    /**
     * JS划线开始
     *
     * @param touchX
     * @param touchY
     */
    public void startTouch(float touchX, float touchY) {
        // Locale.US keeps the decimal separator as a dot, so a locale that uses commas cannot
        // break the JavaScript argument list. %f writes six decimals, so 12.5 becomes 12.500000.
        sendJS(String.format(Locale.US, "android.selection.startTouch(%f, %f);", touchX,
                touchY));
    }

    /**
     * JS划线移动
     *
     * @param touchX
     * @param touchY
     */
    public void startMove(float touchX, float touchY) {
        sendJS(String.format(Locale.US, "android.selection.startMove(%f, %f);", touchX,
                touchY));
    }

    /**
     * JS划线结素
     *
     * @param touchX
     * @param touchY
     */
    public void endMove(float touchX, float touchY) {
        sendJS(String.format(Locale.US, "android.selection.endMove(%f, %f);", touchX,
                touchY));
    }

    /**
     * 划线手写笔起点设置
     */
    public void setStartPos(float touchX, float touchY, boolean isVertical) {
        // isVertical is joined into the script text as a bare true or false literal, next to the
        // two formatted coordinates.
        sendJS(String.format(Locale.US, "android.selection.setStartPos(%f, %f, "
                + isVertical + ");", touchX, touchY));
    }

    /**
     * 划线手写笔终点设置
     */
    public void setEndPos(float touchX, float touchY, boolean isVertical) {
        sendJS(String.format(Locale.US, "android.selection.setEndPos(%f, %f, "
                + isVertical + ");", touchX, touchY));
    }

    public void flipCarets() {
        sendJS("android.selection.flipCarets();");
    }

    /**
     * 划线取消
     */
    public void clearSelection() {
        sendJS("android.selection.clearSelection();");
    }

    /**
     * 单点反查
     */
    public void onSingleTouch() {
        sendJS("android.selection.singleTouch();");
    }

    /**
     * 自由划线反查
     */
    public void onLongTouch() {
        sendJS("android.selection.longTouch();");
    }

    /**
     * 链接点击
     *
     * @param touchX
     * @param touchY
     */
    public void sendOnClick(float touchX, float touchY) {
        // Coordinates are rounded to whole numbers, so 10.6 becomes 11. The third argument is
        // always false.
        sendJS("onClick(" + Math.round(touchX) + " , " + Math.round(touchY)
                + ", false);");
    }

    /**
     * 重新设置指定标注
     */
    public void reSetHighLight(String className, String tagContent) {
        // Both values are inserted without quotes, so callers must pass ready-made JavaScript
        // expressions, such as quoted strings or literals.
        sendJS(String.format("restoreHighlightNode(%s, true, %s);", className,
                tagContent));
    }

    /**
     * 重新设置所有标记
     */
    public void restoryHighLight(ArrayList<String> contents) {

        // The handler runs posted runnables in the order they were posted, so the removal runs
        // before every restore and the tag-list request runs last.
        sendJS("removeAllHighlight(false);");

        if (contents != null && contents.size() > 0) {
            for (int i = 0; i < contents.size(); i++) {
                sendJS(String.format("restoreHighlightNode(%s, false, false);",
                        contents.get(i)));
            }
        }

        getHighLightTagList();
    }

    /**
     * 获取当前页所有的标注信息
     */
    public void getHighLightTagList() {
        sendJS("getHighLightTagList();");
    }

    /**
     * 跳转到Tag
     *
     * @param tag
     */
    public void jumpTag(String tag) {
        // The tag is placed verbatim between single quotes, so it must not contain a single quote
        // or a backslash.
        sendJS("jumpTag('" + tag + "');");
    }

    /**
     * 获取页面起始字
     *
     * @param touchX
     * @param touchY
     */
    public void getPageStartWord(float touchX, float touchY, float pageWidth, float pageHeight) {
        // Math.round returns an int, and the cast to float makes each value print with a decimal,
        // so 12.6 becomes 13.0.
        sendJS("getPageStartWord("
                + (float) Math.round(touchX)
                + " , "
                + (float) Math.round(touchY)
                + " , "
                + (float) Math.round(pageWidth)
                + " , "
                + (float) Math.round(pageHeight)
                + ");");

    }

    /**
     * The word text from the page is passed to the listener unchanged.
     */
    @JavascriptInterface
    public void returnPageStartWord(String words){
        mListener.onReturnPageStartWord(words);
    }

    /**
     * 执行JS方法
     */
    private void sendJS(final String callJS) {
        // loadUrl runs on the handler's thread rather than the caller's, which can be the
        // JavaScript bridge thread. The handler must therefore belong to the thread that owns the
        // WebView.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The "javascript:" scheme makes the WebView run the text inside the current page
                // instead of navigating away.
                mWebView.loadUrl("javascript: " + callJS);

            }
        });
    }

    /**
     * Produces only the inline style element that getHtmlHead puts first. Sizes come from the
     * render listener and stay 0 without one.
     */
    public String getCss() {
        int pageWidth = 0; // 页面宽度
        int pageHeight = 0; // 页面高度
        if (mRenderListener != null) {
            pageWidth = mRenderListener.getPageWidth();
        }

        if (mRenderListener != null) {
            pageHeight = mRenderListener.getPageHeight();
        }

        StringBuffer pageStyle = new StringBuffer("<style type=\"text/css\">");

        // The orientation is read from the application configuration each time the CSS is built.
        int orientation = HBApplication.getAppContext().getResources()
                .getConfiguration().orientation;

        // 全文图片处理
        if (isFullImage) {
            // Cover layout: every element gets a black background, and the body is fixed to the
            // page size with no padding or margin. .imgvertical acts as a table cell that centres
            // its content vertically, and images are capped at the page size.
            pageStyle
                    .append(" * { \t\tbackground: #000000 url(none) !important;"
                            + "\t\t-webkit-tap-highlight-color:rgba(0, 0, 0, 0); }  "
                            + "body { \t\tpadding: 0px;" + "\t\tmargin: 0px;"

                    )
                    .append("\t\twidth:" + pageWidth + "px !important;")
                    .append("\t\theight:" + pageHeight + "px !important;")
                    .append(" }  ")
                    .append(".imgvertical { ")
                    .append("\t\twidth:" + pageWidth + "px !important;")
                    .append("\t\theight:" + pageHeight + "px !important;")

                    .append("\t\tvertical-align: middle;" + "\t\tdisplay: table-cell; }  "
                            + "img { ")
                    .append("\t\tmax-width: " + pageWidth + "px !important;")
                    .append("\t\tmax-height: " + pageHeight + "px !important;")
                    .append("\t\t }");

        }

        else {
            // 字体加载
            if( !mIsBookLife ){
            pageStyle.append("\thtml {")
                    .append("\t}");
            }

            // The two bundled font files are declared for every non-cover page, but only BookLife
            // pages name dfpt_serif as the body font.
            pageStyle.append("\t@font-face {"
                    + "\t    font-family: dfpt_serif;"
                    + "\t    src: url('file:///android_asset/fonts/DFPT_M5.ttf');"
                    + "\t}"
                    + "\t@font-face {"
                    + "\t    font-family: dfpt_sans;"
                    + "\t    src: url('file:///android_asset/fonts/DFPT_B5.ttf');"
                    + "\t}");

            if (mIsBookLife) {
                pageStyle.append("\tbody {" +
                        "\t    font-family: dfpt_serif, serif, serif-ja;" +
                        "\t}");
            }

            pageStyle.append("\tbody {"
                    + "\t\t-webkit-touch-callout: none !important;");

            // 页边距处理
            if (mIsVertical && (isContentImage || isImageLinkMap)) {

                // Vertical image pages and image-link-map pages get zero body margin so the image
                // can fill the page. Every other page gets 50px above and below.
                pageStyle
                        .append("\t\tmargin: 0 0;");
            } else {
                pageStyle.append("\t\tmargin: 50px 0;");

            }

            boolean isRight = false;
            if (mDirection.equalsIgnoreCase("rtl")) {
                //rtl 右开
                isRight = true;
            }

            //bookLife 奥付页单独处理
            if(mIsBookLife && mIsVertical && isRight && mHtmlFileName.contains("p-colophon")){
                // This matching is case-sensitive, unlike setHtmlFileName. With BookLife's padding
                // of 5, a 1000px page gives a height of 1000 - 10 - 100 = 890px.
                pageStyle.append("\t\theight: " + (pageHeight - PAGE_PADDING_HEIGHT * 2 - 100) + "px;");
            }

            pageStyle.append("\t}");

            // 分页处理
            if (mIsVertical) {

                // Vertical text pages use one column the height of the page. Image-link maps take
                // the full page width, while other pages subtract both paddings, so 720 becomes
                // 660 at padding 30.
                if (!isContentImage) {
                    pageStyle
                            .append("\t.pagination {")
                            .append("\t\t-webkit-column-count: 1;")
                            .append("\t\t-webkit-column-gap: 0px;");

                    if (isImageLinkMap) {
                        pageStyle.append("\t\twidth: "
                                + (pageWidth) + "px;");
                    } else {
                        pageStyle
                                .append("\t\twidth: "
                                        + (pageWidth - PAGE_PADDING_WIDTH * 2)
                                        + "px;");
                    }

                    pageStyle.append("\t\theight: " + pageHeight + "px;")

                            .append("\t}");
                }

                // The container acts as a table cell, which centres the image on both axes;
                // #img_center limits it to the container.
                if (isContentImage) {
                    pageStyle
                            .append("\t#div_img_container {"
                                    + "\t\twidth: 100vw;"
                                    + "\t\theight: 90vh;"
                                    + "\t\tdisplay:table-cell;"
                                    + "\t\tvertical-align:middle;"
                                    + "\t\ttext-align:center;"
                                    + "\t\tpadding: 0 0 !important;"
                                    + "\t\tmargin: 0 0 !important;"
                                    + "\t}"
                                    + "\t#img_center {"
                                    + "\t\tmax-width: 100%;"
                                    + "\t\tmax-height: 100%;"
                                    + "\t\tdisplay: block !important;"
                                    + "\t\tmargin: auto auto !important;"
                                    + "\t\tpadding: 0 0 !important;"
                                    + "\t}");
                }
                // In vertical mode, the 80px bottom padding on .rssContent leaves space after the
                // last text.
                pageStyle.append("\t.rssContent {"
                        + "\t\tmargin-top: 0px;"
                        + "\t\tmargin-bottom: 0px;"
                        + "\t\tpadding-bottom: 80px;"
                        + "\t}");

            } else {
                // In portrait, each column is exactly one page wide, so every column becomes a
                // page. Landscape fixes two columns side by side.
                pageStyle
                        .append("\t.pagination {");
                //横屏两段，竖屏单段
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pageStyle.append("\t\t-webkit-column-width: " + pageWidth + "px;");
                } else {
                    pageStyle.append("\t\t-webkit-column-count: 2;");
                }
                // Padding times 1.3 is a double, so the height is written with a decimal. With
                // padding 80 on a 1280px page, this gives 1176.0px.
                pageStyle.append("\t\t-webkit-column-gap: 0px;")
                        .append("\t\twidth: " + pageWidth + "px;")
                        .append("\t\theight: " + (pageHeight - PAGE_PADDING_HEIGHT * 1.3) + "px;") // 一页不止两行，需要留高
                        .append("\t}")

                        .append("\t.rssContent {"
                                + "\t\tmargin-top: 0px;"
                                + "\t\tmargin-bottom: 0px;"
                                + "\t}");

            }
            // bookLife 题目扉页与奥付页不限制图片大小
            if (!mIsBookLife || (fileType != 1 && fileType != 5)) {

                // 图片大小处理
                pageStyle.append("\timg {");
                // Vertical content-image pages skip these limits because #img_center already sizes
                // the image. In landscape, the width limit uses integer division, so (1280 - 30) /
                // 2 gives 625.
                if (!mIsVertical || !isContentImage) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pageStyle.append("\t\tmax-width: "
                                + (pageWidth - PAGE_PADDING_WIDTH * 2) + "px !important;");
                    } else {
                        pageStyle.append("\t\tmax-width: "
                                + ((pageWidth - PAGE_PADDING_WIDTH) / 2) + "px !important;");
                    }
                    if (mIsBookLife) {
                        pageStyle.append("\t\tmax-height: 98" + "%" + " !important;");
                    } else {
                        pageStyle.append("\t\tmax-height: "
                                + (pageHeight - PAGE_PADDING_HEIGHT * 2) + "px !important;");
                    }

                }

                // Every image styled in this branch is kept from being split across pages.
                pageStyle
                        .append("\t\tpage-break-inside: avoid  !important;")
                        .append("\t}");
            }
        }

        pageStyle.append("</style>");
        return pageStyle.toString();
    }

    public void setCssFullImagePaddingStyle() {
        isFullImage = true;
    }

    public void setCssDefaultImagePaddingStyle() {
        isFullImage = false;
    }

    public String getFontLevel() {
        return mFontLevel;
    }


    /**
     * 初始化排版字体间隔等配置
     *
     * @param setting
     */
    public void initCssParam(BookSetting setting) {

        // setting must not be null. BookLife books read their own orientation field.
        if (mIsBookLife) {
            mIsVertical = setting.isBLVertical();
        } else {
            mIsVertical = setting.isVertical();
        }
        String color = setting.getBackgroundColor();
        // The comparison is an exact, case-sensitive string match, so "#ece1cb" falls through to
        // mode 0, as do null and the empty string.
        if (color != null && !color.equals("")) {
            switch (color) {
                case "#ECE1CB":
                    mReaderColorMode = 2;
                    break;
                case "#252525":
                    mReaderColorMode = 1;
                    break;
                default:
                    mReaderColorMode = 0;
                    break;
            }
        } else {
            mReaderColorMode = 0;
        }

        int fontLevel;
        if (mIsBookLife) {
            // 字号 1-11号字体
            fontLevel = setting.getBlFontLevel();
        } else {
            fontLevel = setting.getFontLevel();
        }
        // The stored level is zero-based. Adding one and clamping gives 1–11 for BookLife and 1–5
        // otherwise, so a stored 2 becomes "3" and a stored 9 outside BookLife becomes "5".
        fontLevel += 1;
        if (mIsBookLife) {
            if (fontLevel < 1) {
                fontLevel = 1;
            } else if (fontLevel > 11) {
                fontLevel = 11;
            }
        } else {
            if (fontLevel < 1) {
                fontLevel = 1;
            } else if (fontLevel > 5) {
                fontLevel = 5;
            }
        }
        mFontLevel = String.valueOf(fontLevel);

        int padding = 0;
        // Level "1" gives spacing 1 and padding 15, or 30 on pads. Level "5" gives spacing 3 and
        // padding 40, or 80. Every other level, including BookLife levels 6–11, gives spacing 2
        // and padding 30, or 60.
        switch (mFontLevel) {
            case "1":
                mSpacingLevel = "1";
                if (SystemManager.getInstance().isPad()) {
                    padding = 30;
                } else {
                    padding = 15;
                }
                break;

            case "5":
                mSpacingLevel = "3";
                if (SystemManager.getInstance().isPad()) {
                    padding = 80;
                } else {
                    padding = 40;
                }
                break;
            default:
                mSpacingLevel = "2";
                if (SystemManager.getInstance().isPad()) {
                    padding = 60;
                } else {
                    padding = 30;
                }
                break;
        }


        // The paddings are written to static fields and so take effect for every instance. Both
        // orientations set the same values.
        if (mIsVertical) {
            PAGE_PADDING_WIDTH = padding;
            PAGE_PADDING_HEIGHT = 80;
        } else {
            PAGE_PADDING_WIDTH = padding;
            PAGE_PADDING_HEIGHT = 80;
        }

        // BookLife replaces both paddings with 5, whatever the font level.
        if(mIsBookLife){
            PAGE_PADDING_WIDTH = 5;
            PAGE_PADDING_HEIGHT =5;
        }

    }

    /**
     * JS方法监听
     */
    public interface NewEPubJSListener {

        /**
         * onInitContentWidth passes the page width as the second argument.
         */
        public void onInitContentWidthDone(float contentWidth, float pageHeight,
                                           boolean isVertical);

        public void setContentWidthReturn(float contetWidth);

        public void setHightLightContent(String className, boolean isHighlightText);

        public void onClickBody();

        public void onClickImg(String url);

        public void onClickLink(String url);

        public void onPlayAudio(String src,String url);

        public void onPlayVideo(String src, String url);

        public void selectionChangedReturn(String text, String texts,
                                           String textt, String firstOffset, String lastOffset,
                                           String isBrushEnough);

        public void onShowToast(int toastMessage);

        public void onJumpPageFinished(int imgTotleNumber);

        public void setHighLightTagList(String[] tags);

        public void onReturnPageStartWord(String words);
    }
}
