// Injected when a page has loaded: walks from a touched element up through its ancestors to the document and tells
// how far the page can scroll in the direction of a move (dx, dy: positive when the page scrolls right or down).
(function () {
    var dps = window._adobedps = window._adobedps || {};

    function room(scroll, size, view, delta) {
        if (delta > 0) {
            return Math.max(0, size - view - scroll);
        }
        if (delta < 0) {
            return Math.max(0, scroll);
        }
        return 0;
    }

    dps.scrollRoom = function (element, dx, dy) {
        var result = {x: 0, y: 0};
        for (var el = element; el && el.nodeType === 1; el = el.parentNode) {
            result.x = Math.max(result.x, room(el.scrollLeft, el.scrollWidth, el.clientWidth, dx));
            result.y = Math.max(result.y, room(el.scrollTop, el.scrollHeight, el.clientHeight, dy));
        }
        var doc = document.scrollingElement || document.documentElement;
        result.x = Math.max(result.x, room(window.pageXOffset, doc.scrollWidth, window.innerWidth, dx));
        result.y = Math.max(result.y, room(window.pageYOffset, doc.scrollHeight, window.innerHeight, dy));
        return result;
    };
})();
