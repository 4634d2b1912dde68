/*
 * EPUB3 media: a tap the Java side passes on (onTouchUp) plays the audio or video under it, opens
 * a link, or hands a scripted element to ePubReader.elementTouchControl. Audio images show the
 * playing state; resetAudioImg() puts them back.
 */
var epub3 = { playing: false, pad: false };

function setIsPlaying(v) { epub3.playing = v; }
function setIsPad(v) { epub3.pad = v; }

function resetAudioImg() {
    epub3.playing = false;
    var imgs = document.querySelectorAll('[data-audio-playing]');
    for (var i = 0; i < imgs.length; i++) imgs[i].removeAttribute('data-audio-playing');
}

function mediaSource(el) {
    var src = el.getAttribute('src');
    if (!src) {
        var source = el.querySelector('source');
        src = source ? source.getAttribute('src') : '';
    }
    return src || '';
}

function onTouchUp(x, y) {
    var el = document.elementFromPoint(x, y);
    while (el && el !== document.body) {
        var tag = el.tagName;
        if (tag === 'AUDIO') {
            epub3.playing = true;
            el.setAttribute('data-audio-playing', 'true');
            window.ePubReader.playAudio(el.id || '', mediaSource(el), false);
            return;
        }
        if (tag === 'VIDEO') { window.ePubReader.playVideo(el.id || '', mediaSource(el)); return; }
        if (tag === 'A' && el.getAttribute('href')) { window.ePubReader.onClickLink(el.getAttribute('href')); return; }
        if (el.getAttribute && el.getAttribute('data-touch')) {
            window.ePubReader.elementTouchControl(el.id || '', el.getAttribute('data-touch'),
                el.getAttribute('data-int') || '0', el.getAttribute('data-float') || '0', el.getAttribute('data-extra') || '');
            return;
        }
        el = el.parentElement;
    }
}
