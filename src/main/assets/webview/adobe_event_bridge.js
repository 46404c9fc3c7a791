// Injected when a page has loaded: reports touches to the viewer through window._adobedps_native_overlay.jsEvent(type,
// x, y, dx, dy, consumed). For a touchmove, x and y are how far the page can still scroll in the direction of the move
// (adobedps_walk_dom_elements.js) and dx, dy the size of the move; for the others they are the touch position.
// "consumed" is true when the page prevented the default action. The viewer replaces the token below with whether the
// device runs API 15, where the viewer is asked whether a move scrolls the page.
(function (isApi15) {
    var dps = window._adobedps = window._adobedps || {};
    var native = window._adobedps_native_overlay;
    if (dps.bridgeInstalled || !native) {
        return;
    }
    dps.bridgeInstalled = true;
    var last = null;

    function point(e) {
        var t = e.touches[0] || e.changedTouches[0];
        return t ? {x: Math.round(t.clientX), y: Math.round(t.clientY), target: t.target} : null;
    }

    function report(type) {
        return function (e) {
            var p = point(e) || last || {x: 0, y: 0};
            native.jsEvent(type, p.x, p.y, 0, 0, e.defaultPrevented);
            last = null;
        };
    }

    if (!dps.touchstartInstalled) {
        dps.touchstartInstalled = true;
        window.addEventListener('touchstart', report('touchstart'), false);
    }
    window.addEventListener('touchstart', function (e) { last = point(e); }, false);
    window.addEventListener('touchmove', function (e) {
        var p = point(e);
        if (!p) {
            return;
        }
        var dx = last ? last.x - p.x : 0;
        var dy = last ? last.y - p.y : 0;
        var room = dps.scrollRoom ? dps.scrollRoom(p.target, dx, dy) : {x: 0, y: 0};
        var consumed = e.defaultPrevented;
        if (isApi15 && !consumed) {
            consumed = native.api15CanScroll(room.x, room.y, Math.abs(dx), Math.abs(dy));
        }
        native.jsEvent('touchmove', room.x, room.y, Math.abs(dx), Math.abs(dy), consumed);
        last = p;
    }, false);
    window.addEventListener('touchend', report('touchend'), false);
    window.addEventListener('touchcancel', report('touchcancel'), false);
    window.addEventListener('touchleave', report('touchleave'), false);
})(VALUE_FROM_JAVA__IS_API_15);
