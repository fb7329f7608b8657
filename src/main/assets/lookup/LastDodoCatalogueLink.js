// On a LastDodo shop offer page: the link to the catalogue item it offers, or '' when it has none.
(function () {
  var links = document.querySelectorAll('a[href*="/items/"]');
  for (var i = 0; i < links.length; i++) {
    if (links[i].href.indexOf('/shops/') < 0 && /\/items\/\d+-/.test(links[i].href)) return links[i].href.split('#')[0];
  }
  return '';
})();
