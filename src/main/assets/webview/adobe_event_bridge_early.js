// Injected when a page starts loading: reports each touch start to the viewer from the first moment, so a gesture
// begun while the page loads still reaches it. adobe_event_bridge.js reports the rest once the page has loaded.
(function () {
    var dps = window._adobedps = window._adobedps || {};
    if (dps.touchstartInstalled || !window._adobedps_native_overlay) {
        return;
    }
    dps.touchstartInstalled = true;
    window.addEventListener('touchstart', function (e) {
        var t = e.touches[0] || e.changedTouches[0];
        window._adobedps_native_overlay.jsEvent('touchstart', Math.round(t.clientX), Math.round(t.clientY), 0, 0, e.defaultPrevented);
    }, false);
})();
