// Reads a LastDodo search or collection-area page: the catalogue and shop items listed, the collection areas
// it links, and the next result page. Returns JSON text.
(function () {
  function text(node) { return node ? node.textContent.replace(/\s+/g, ' ').trim() : ''; }
  var results = [], seen = {};
  document.querySelectorAll('a[href*="/items/"]').forEach(function (link) {
    var url = link.href.split('#')[0];
    if (!/\/items\/\d+-/.test(url) || seen[url]) return;
    seen[url] = true;
    var card = link.closest('li, article, .item, .card, tr') || link;
    var image = card.querySelector('img');
    var price = (text(card).match(/€\s?\d+(?:[.,]\d{2})?/) || [''])[0];
    var catalogue = card.querySelector('a[href*="/items/"]:not([href*="/shops/"])');
    results.push({
      detailUrl: url,
      catalogueUrl: url.indexOf('/shops/') >= 0 && catalogue ? catalogue.href.split('#')[0] : '',
      title: text(card.querySelector('h2, h3, .title')) || text(link),
      collection: text(card.querySelector('.collection, .area, .series')),
      issueNumber: text(card.querySelector('.number, .issue')),
      year: (text(card).match(/\b(?:19|20)\d{2}\b/) || [''])[0],
      imageUrl: image ? (image.currentSrc || image.src || image.getAttribute('data-src') || '') : '',
      offerDetails: url.indexOf('/shops/') >= 0 ? text(card.querySelector('.condition, .description')) : '',
      price: url.indexOf('/shops/') >= 0 ? price : ''
    });
  });
  var areas = [];
  document.querySelectorAll('a[href*="/areas/"]').forEach(function (link) {
    if (/\/areas\/\d+-/.test(link.href)) areas.push({ title: text(link), url: link.href.split('#')[0] });
  });
  var next = document.querySelector('a[rel="next"], .pagination a.next');
  return JSON.stringify({ results: results, areas: areas, nextUrl: next ? next.href : '' });
})();
