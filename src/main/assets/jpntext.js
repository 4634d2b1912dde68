/*
 * Vertical writing for books set top to bottom, right to left (PageController calls it when the
 * reader is in vertical mode).
 */
function setVerticalText(box) {
    box.style.webkitWritingMode = 'vertical-rl';
    box.style.writingMode = 'vertical-rl';
    box.style.textOrientation = 'mixed';
}
