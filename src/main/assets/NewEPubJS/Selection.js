/*
 * Text selection for highlights and notes (window.android.selection). The Java side passes the
 * touch points; each change is reported through ePubReader.selectionChangedReturn(obj, startRect,
 * endRect, noteId, changeLeft, isRightButton), obj being start;;end;;text;;color. An empty report
 * ends the selection.
 */
window.android = window.android || {};
android.selection = {
    start: -1, end: -1, lastX: 0, lastY: 0, color: '#aabbcc',

    offsetAt: function (x, y) {
        var caret = document.caretRangeFromPoint ? document.caretRangeFromPoint(toViewportX(x), y) : null;
        if (!caret || caret.startContainer.nodeType !== Node.TEXT_NODE) return -1;
        return globalOffset(caret.startContainer, caret.startOffset);
    },

    rectJson: function (range, last) {
        var rects = range.getClientRects();
        var r = rects.length ? rects[last ? rects.length - 1 : 0] : range.getBoundingClientRect();
        return JSON.stringify({
            left: Math.round(r.left + window.pageXOffset), top: Math.round(r.top + window.pageYOffset),
            right: Math.round(r.right + window.pageXOffset), bottom: Math.round(r.bottom + window.pageYOffset)
        });
    },

    report: function (noteId, changeLeft, isRightButton) {
        var range = this.start >= 0 && this.end > this.start ? rangeOf(this.start, this.end) : null;
        if (!range) { this.clearSelection(); return; }
        var obj = this.start + ';;' + this.end + ';;' + range.toString() + ';;' + this.color;
        window.ePubReader.selectionChangedReturn(obj, this.rectJson(range, false), this.rectJson(range, true),
            String(noteId), String(changeLeft), String(isRightButton));
    },

    /* the word around a character offset */
    wordAt: function (offset) {
        var range = rangeOf(offset, offset + 1);
        if (!range) return null;
        var node = range.startContainer, text = node.nodeValue, s = range.startOffset, e = s;
        while (s > 0 && /\w/.test(text.charAt(s - 1))) s--;
        while (e < text.length && /\w/.test(text.charAt(e))) e++;
        if (e === s) e = Math.min(text.length, s + 1);
        var base = offset - range.startOffset;
        return [base + s, base + e];
    },

    startTouch: function (x, y) {
        this.lastX = x; this.lastY = y;
        var o = this.offsetAt(x, y);
        if (o >= 0) { this.start = o; this.end = o + 1; }
    },
    startMove: function (x, y) {
        var o = this.offsetAt(x, y);
        if (o >= 0 && this.end > o) { this.start = o; this.report(-1, false, true); }
    },
    endMove: function (x, y) {
        var o = this.offsetAt(x, y);
        if (o >= 0 && o + 1 > this.start) { this.end = o + 1; this.report(-1, false, true); }
    },
    setStartPos: function (x, y, isVertical) {
        var o = this.offsetAt(x, y);
        if (o >= 0) this.start = o;
        if (this.end <= this.start) this.end = this.start + 1;
        this.report(-1, false, true);
    },
    setEndPos: function (x, y, isVertical) {
        var o = this.offsetAt(x, y);
        if (o >= 0) this.end = o + 1;
        if (this.end <= this.start) this.start = Math.max(0, this.end - 1);
        this.report(-1, false, true);
    },
    flipCarets: function () {
        if (this.end < this.start) { var t = this.start; this.start = this.end; this.end = t; }
    },
    clearSelection: function () {
        this.start = this.end = -1;
        window.ePubReader.selectionChangedReturn('', '', '', '', '', '');
    },
    /* a tap on a highlight selects it for its menu; elsewhere the selection ends */
    singleTouch: function () {
        var el = document.elementFromPoint(toViewportX(this.lastX), this.lastY);
        while (el && !(el.classList && el.classList.contains(HIGHLIGHT_CLASS))) el = el.parentElement;
        if (!el) { this.clearSelection(); return; }
        this.start = parseInt(el.getAttribute('data-start'), 10);
        this.end = parseInt(el.getAttribute('data-end'), 10);
        this.color = el.style.backgroundColor || this.color;
        this.report(el.getAttribute('data-id'), false, false);
    },
    /* a long press selects the word under the finger */
    longTouch: function () {
        var o = this.offsetAt(this.lastX, this.lastY);
        var word = o >= 0 ? this.wordAt(o) : null;
        if (!word) return;
        this.start = word[0]; this.end = word[1];
        this.report(-1, false, true);
    }
};
