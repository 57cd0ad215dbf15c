// Captures the source page as the app's browser session saw it: its address, its HTML and the
// get_media responses its video data names, fetched with the page's own cookies. The result is
// published as a JSON string in window.__ytd_capture, which stays null until it is complete.
(function () {
  window.__ytd_capture = null;
  var html = document.documentElement.outerHTML;
  // Inside the page's scripts the addresses are written with escaped slashes and ampersands.
  var found = html.replace(/\\\//g, '/').replace(/\\u0026/g, '&').match(/https:\/\/[^"'\s<>]*\/video\/get_media[^"'\s<>]*/g) || [];
  var urls = [];
  found.forEach(function (text) {
    var url = new URL(text.replace(/&amp;/g, '&'));
    // Only addresses on the page's own host are fetched, so its cookies go to no other host.
    if (url.hostname === location.hostname && urls.indexOf(url.href) < 0) urls.push(url.href);
  });
  var responses = {};
  Promise.all(urls.map(function (url) {
    return fetch(url, { credentials: 'include' })
      .then(function (response) { return response.json(); })
      .then(function (value) { if (Array.isArray(value)) responses[url] = value; })
      .catch(function () {});
  })).then(function () {
    window.__ytd_capture = JSON.stringify({ url: location.href, html: html, responses: responses });
  });
})();
