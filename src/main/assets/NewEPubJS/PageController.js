/*
 * Page layout of an EPUB chapter. NewEPubJSClient calls the setters below inside
 * $(document).ready, then readyFun2(); the page wraps its body in the two content divs, lays the
 * text out in columns one page wide, and reports the widths through window.ePubReader.
 */
var page = {
    debug: false, vertical: false, login: false, bookLife: false,
    firstDiv: 'EPubContents', secondDiv: 'EPubContentDetail',
    width: 0, height: 0, oriWidth: 0, oriHeight: 0, screenWidth: 0, screenHeight: 0,
    cover: false, contentImage: false, imageLinkMap: false, titlePage: false, colophon: false,
    pad: false, rtl: false, fileType: 3
};

function setIsDeBug(v) { page.debug = v; }
function setIsVertical(v) { page.vertical = v; }
function setIsLogin(v) { page.login = v; }
function setIsBookLife(v) { page.bookLife = v; }
function setDivClass(first, second) { page.firstDiv = first; page.secondDiv = second; }
function setPageSize(w, h) { page.width = parseFloat(w); page.height = parseFloat(h); }
function setOriPageSize(w, h) { page.oriWidth = parseFloat(w); page.oriHeight = parseFloat(h); }
function setScreenSize(w, h) { page.screenWidth = parseFloat(w); page.screenHeight = parseFloat(h); }
function setIsCoverPage(v) { page.cover = v; }
function setIsContentImage(v) { page.contentImage = v; }
function setIsImageLinkMap(v) { page.imageLinkMap = v; }
function setIsTitlePage(v) { page.titlePage = v; }
function setIsColophonPage(v) { page.colophon = v; }
function setIsPad(v) { page.pad = v; }
function setDirection(isRight, fileType) { page.rtl = isRight; page.fileType = fileType; }

function jsLog(msg) {
    if (page.debug && window.ePubReader) window.ePubReader.jsLog('PageController', String(msg));
}

/* the element holding the chapter text */
function contentBox() {
    return document.querySelector('.' + page.secondDiv) || document.body;
}

/* one page: the width the Java side scrolls by */
function pageStep() {
    return page.oriWidth > 0 ? page.oriWidth : window.innerWidth;
}

function totalWidth() {
    return Math.max(contentBox().scrollWidth, document.body.scrollWidth, pageStep());
}

function readyFun2() {
    var body = document.body;
    if (!document.querySelector('.' + page.firstDiv)) {
        var outer = document.createElement('div');
        outer.className = page.firstDiv;
        var inner = document.createElement('div');
        inner.className = page.secondDiv + ' pagination rssContent';
        while (body.firstChild) inner.appendChild(body.firstChild);
        outer.appendChild(inner);
        body.appendChild(outer);
    }
    if (page.vertical && typeof setVerticalText === 'function') setVerticalText(contentBox());
    window.ePubReader.onInitPageFinished();
}

/* first argument: one page; second: all pages together; third: vertical writing */
function initContentWidth() {
    var step = page.cover ? window.innerWidth : pageStep();
    jsLog('initContentWidth ' + step + ' ' + totalWidth());
    window.ePubReader.onInitContentWidth(String(step), String(totalWidth()), String(page.vertical));
}

/* colour mode 0 day, 1 night, 2 paper; font level and spacing level as the reader settings give */
function initContentPage(colorMode, fontLevel, spacingLevel) {
    var body = document.body;
    body.className = body.className.replace(/\b(mode|font|spacing)-\d+\b/g, '').trim();
    body.classList.add('mode-' + colorMode, 'font-' + fontLevel, 'spacing-' + spacingLevel);
    contentBox().style.fontSize = (12 + 2 * parseInt(fontLevel, 10)) + 'px';
    contentBox().style.lineHeight = String(1.2 + 0.3 * parseInt(spacingLevel, 10));
    window.ePubReader.setContentWidthReturn(totalWidth());
}

function initCoverPage() {
    document.body.classList.add('cover');
    window.ePubReader.setContentWidthReturn(window.innerWidth);
}

/* the Java side may pass points over the whole chapter; elementFromPoint wants the visible page */
function toViewportX(x) {
    return x >= window.innerWidth ? x - window.pageXOffset : x;
}

/* a tap the Java side passes on: links, images and media first, else the page body */
function onClick(x, y, fromSelection) {
    var el = document.elementFromPoint(toViewportX(x), y);
    while (el && el !== document.body) {
        var tag = el.tagName;
        if (tag === 'A' && el.getAttribute('href')) {
            window.ePubReader.onClickLink(el.href || el.getAttribute('href'));
            return;
        }
        if (tag === 'IMG') { window.ePubReader.onClickImg(el.getAttribute('src')); return; }
        if (tag === 'AUDIO' || tag === 'VIDEO') {
            var src = el.getAttribute('src') || (el.querySelector('source') || {}).src || '';
            var url = el.currentSrc || src;
            if (tag === 'AUDIO') window.ePubReader.onPlayAudio(src, url);
            else window.ePubReader.onPlayVideo(src, url);
            return;
        }
        el = el.parentElement;
    }
    window.ePubReader.onClickBody();
}

/* the page (0 based) an element of the chapter stands on */
function pageOf(el) {
    var left = el.getBoundingClientRect().left + window.pageXOffset;
    return Math.max(0, Math.floor(left / pageStep()));
}

function jumpTag(tag) {
    var el = document.getElementById(tag) || document.getElementsByName(tag)[0];
    window.ePubReader.onJumpPageFinished(el ? pageOf(el) : 0);
}

/* the text from the first word on the visible page on, for text to speech */
function getPageStartWord(x, y, width, height) {
    var left = window.pageXOffset, right = left + (width || pageStep());
    var walker = document.createTreeWalker(contentBox(), NodeFilter.SHOW_TEXT, null, false);
    var words = '', node;
    while ((node = walker.nextNode())) {
        if (!node.nodeValue.trim()) continue;
        var range = document.createRange();
        range.selectNodeContents(node);
        var r = range.getBoundingClientRect();
        var nodeLeft = r.left + window.pageXOffset;
        if (words || (nodeLeft + r.width > left && nodeLeft < right)) {
            words += node.nodeValue;
            if (words.length > 500) break;
        }
    }
    window.ePubReader.returnPageStartWord(words.trim());
}
