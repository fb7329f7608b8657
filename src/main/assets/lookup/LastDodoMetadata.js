// Reads a LastDodo catalogue item page: title, cover and the labelled facts (series, number, publisher, year,
// writer, artist, ISBN, pages, language, ...). Returns JSON text.
(function () {
  function text(node) { return node ? node.textContent.replace(/\s+/g, ' ').trim() : ''; }
  var facts = {};
  document.querySelectorAll('dt').forEach(function (term) { facts[text(term).toLowerCase()] = text(term.nextElementSibling); });
  document.querySelectorAll('tr').forEach(function (row) {
    var cells = row.querySelectorAll('th, td');
    if (cells.length >= 2) facts[text(cells[0]).toLowerCase()] = text(cells[1]);
  });
  function fact() {
    for (var i = 0; i < arguments.length; i++) {
      for (var key in facts) if (key.indexOf(arguments[i]) === 0 && facts[key]) return facts[key];
    }
    return '';
  }
  var image = document.querySelector('meta[property="og:image"]');
  var id = (location.pathname.match(/\/items\/(\d+)-/) || ['', ''])[1];
  return JSON.stringify({
    id: id,
    title: text(document.querySelector('h1')),
    series: fact('series', 'reeks', 'serie', 'collection'),
    issueNumber: fact('number', 'nummer', 'issue'),
    publisher: fact('publisher', 'uitgever'),
    genre: fact('genre'),
    writer: fact('writer', 'script', 'scenario', 'schrijver'),
    artist: fact('artist', 'drawings', 'tekenaar', 'illustrator'),
    publicationDate: fact('date', 'datum', 'released'),
    year: fact('year', 'jaar'),
    isbn: fact('isbn'),
    pages: fact('pages', "pagina"),
    dimensions: fact('dimensions', 'format', 'formaat'),
    language: fact('language', 'taal'),
    value: fact('value', 'waarde', 'catalogue value'),
    description: text(document.querySelector('.description, [itemprop="description"]')),
    imageUrl: image ? image.content : ''
  });
})();
