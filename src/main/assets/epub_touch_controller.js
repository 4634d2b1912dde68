/*
 * EPUB3 pages: media play through the app (touch_control.js), so the page's own controls stay
 * quiet, and the page's console goes to ePubReader.jsLog.
 */
(function () {
    function quiet() {
        var media = document.querySelectorAll('audio, video');
        for (var i = 0; i < media.length; i++) { media[i].removeAttribute('controls'); media[i].removeAttribute('autoplay'); }
    }
    window.onerror = function (msg) { if (window.ePubReader) window.ePubReader.jsLog(String(msg)); };
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', quiet);
    else quiet();
})();
