// Shows the labels of the app's web pages (the Spotify catalog and the library page) in the app's
// language. L10n.webScript puts window.__SPOT_LOCALE = {locale, prefix, labels} in front of this
// file, where labels maps each English text to the app's wording of it. A text node, or an
// aria-label, title or placeholder attribute, whose text without the spaces around it equals a key
// gets the value; content added or changed later is handled as it arrives. English pages are left
// as they are. The catalog runs this at document start and again after each load, so a second run
// does nothing.
(function () {
  var locale = window.__SPOT_LOCALE;
  if (!locale || locale.locale === 'en' || window.__SPOT_LOCALIZED) return;
  window.__SPOT_LOCALIZED = true;
  var labels = locale.labels || {};
  var ATTRIBUTES = ['aria-label', 'title', 'placeholder'];
  // The text last written to each node or attribute. A node met again with that text (moved by
  // the page, or reported by the script's own change) is left alone, so a label whose value is
  // another key is not translated twice.
  var written = new WeakMap();

  // Returns the translated text, or null when the text is not a key or the key maps to itself.
  function translated(value) {
    var key = value.trim();
    if (!Object.prototype.hasOwnProperty.call(labels, key) || labels[key] === key) return null;
    // A function keeps "$" in a label from being read as a replacement pattern.
    return value.replace(key, function () { return labels[key]; });
  }

  function attribute(element, name) {
    var value = element.getAttribute(name), mine = written.get(element) || {};
    if (value === null || mine[name] === value) return;
    var next = translated(value);
    if (next === null) return;
    mine[name] = next;
    written.set(element, mine);
    element.setAttribute(name, next);
  }

  function visit(node) {
    if (node.nodeType === Node.TEXT_NODE) {
      if (written.get(node) === node.nodeValue) return;
      var next = translated(node.nodeValue);
      if (next === null) return;
      written.set(node, next);
      node.nodeValue = next;
    } else if (node.nodeType === Node.ELEMENT_NODE) {
      ATTRIBUTES.forEach(function (name) { attribute(node, name); });
    }
  }

  function walk(root) {
    visit(root);
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT);
    for (var node = walker.nextNode(); node; node = walker.nextNode()) visit(node);
  }

  walk(document);
  new MutationObserver(function (records) {
    records.forEach(function (record) {
      if (record.type === 'childList') record.addedNodes.forEach(walk);
      else if (record.type === 'characterData') visit(record.target);
      else attribute(record.target, record.attributeName);
    });
  }).observe(document, { childList: true, subtree: true, characterData: true,
    attributes: true, attributeFilter: ATTRIBUTES });
})();
