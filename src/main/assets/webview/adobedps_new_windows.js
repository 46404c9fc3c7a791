// Injected when a page has loaded: links that open a new window (target="_blank") and window.open() are handed to
// the viewer through window._adobedps_native_overlay.openInNewWindow(url) instead of opening inside the page.
(function () {
    var dps = window._adobedps = window._adobedps || {};
    var native = window._adobedps_native_overlay;
    if (dps.newWindowsInstalled || !native) {
        return;
    }
    dps.newWindowsInstalled = true;

    window.open = function (url) {
        if (url) {
            native.openInNewWindow(new URL(url, document.baseURI).href);
        }
        return null;
    };

    document.addEventListener('click', function (e) {
        for (var el = e.target; el; el = el.parentNode) {
            if (el.tagName === 'A' && el.href && el.target === '_blank') {
                e.preventDefault();
                native.openInNewWindow(el.href);
                return;
            }
        }
    }, false);
})();
