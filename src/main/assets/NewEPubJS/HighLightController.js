/*
 * Highlights and notes of an EPUB chapter. A highlight is a range of character offsets over the
 * chapter text (SelectionObj: start;;end;;text;;color). The Java side restores them with
 * restoreHighlightNode(['start', 'end', 'color', 'id'], fromUser, isNote); a colour of "delete"
 * removes one. A change the user made is handed back through ePubReader.setHightLightContent.
 */
var HIGHLIGHT_CLASS = 'epub-highlight';

function textNodes() {
    var root = (typeof contentBox === 'function') ? contentBox() : document.body;
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
    var list = [], node;
    while ((node = walker.nextNode())) list.push(node);
    return list;
}

/* character offset of (node, offset) over the whole chapter text */
function globalOffset(node, offset) {
    var nodes = textNodes(), total = 0;
    for (var i = 0; i < nodes.length; i++) {
        if (nodes[i] === node) return total + offset;
        total += nodes[i].nodeValue.length;
    }
    return total;
}

/* a DOM range over the character offsets [start, end) */
function rangeOf(start, end) {
    var nodes = textNodes(), total = 0, range = document.createRange(), started = false;
    for (var i = 0; i < nodes.length; i++) {
        var len = nodes[i].nodeValue.length;
        if (!started && start <= total + len) { range.setStart(nodes[i], Math.max(0, start - total)); started = true; }
        if (started && end <= total + len) { range.setEnd(nodes[i], Math.max(0, end - total)); return range; }
        total += len;
    }
    if (started && nodes.length) range.setEnd(nodes[nodes.length - 1], nodes[nodes.length - 1].nodeValue.length);
    return started ? range : null;
}

function highlightSpans(id) {
    var all = document.querySelectorAll('span.' + HIGHLIGHT_CLASS), out = [];
    for (var i = 0; i < all.length; i++) if (id === undefined || all[i].getAttribute('data-id') === String(id)) out.push(all[i]);
    return out;
}

function unwrap(span) {
    var parent = span.parentNode;
    while (span.firstChild) parent.insertBefore(span.firstChild, span);
    parent.removeChild(span);
    parent.normalize();
}

function removeHighlightRange(start, end) {
    highlightSpans().forEach(function (span) {
        if (span.getAttribute('data-start') === String(start) && span.getAttribute('data-end') === String(end)) unwrap(span);
    });
}

/* wraps each text piece of [start, end) in a coloured span */
function applyHighlight(start, end, color, id) {
    var range = rangeOf(start, end);
    if (!range) return '';
    var text = range.toString();
    var pieces = textNodes().filter(function (n) { return range.intersectsNode(n); });
    pieces.forEach(function (node) {
        var s = node === range.startContainer ? range.startOffset : 0;
        var e = node === range.endContainer ? range.endOffset : node.nodeValue.length;
        if (e <= s) return;
        var middle = node.splitText(s);
        middle.splitText(e - s);
        var span = document.createElement('span');
        span.className = HIGHLIGHT_CLASS;
        span.setAttribute('data-id', String(id));
        span.setAttribute('data-start', String(start));
        span.setAttribute('data-end', String(end));
        span.style.backgroundColor = color;
        middle.parentNode.insertBefore(span, middle);
        span.appendChild(middle);
    });
    return text;
}

function restoreHighlightNode(data, fromUser, isNote) {
    var start = parseInt(data[0], 10), end = parseInt(data[1], 10), color = data[2], id = data[3];
    var text = (rangeOf(start, end) || '').toString();
    removeHighlightRange(start, end);
    if (color !== 'delete') applyHighlight(start, end, color, id);
    if (fromUser === true || fromUser === 'true') {
        window.ePubReader.setHightLightContent(start + ';;' + end + ';;' + text + ';;' + color, String(isNote));
    }
}

function removeAllHighlight(report) {
    highlightSpans().forEach(unwrap);
    if (report) getHighLightTagList();
}

/* "id,left;;;id,left": where each highlight starts, for the Java side to find its page */
function getHighLightTagList() {
    var seen = {}, list = [];
    highlightSpans().forEach(function (span) {
        var id = span.getAttribute('data-id');
        if (seen[id]) return;
        seen[id] = true;
        list.push(id + ',' + (span.getBoundingClientRect().left + window.pageXOffset));
    });
    window.ePubReader.onGetHighLightTagList(list.join(';;;'));
}
