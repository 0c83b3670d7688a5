// Catalog page script for open.spotify.com. MainActivity.createCatalogBrowser injects it, after the
// locale prelude and localization.js, at document start and again after each load, so a second run
// in the same document does nothing. The app plays songs itself: taps on Spotify's track rows and
// play buttons become messages to the SpotPremiumBridge listener (JSON strings routed by "kind"),
// and the app's playback and download state comes back through SpotPremiumAudio.update.
(function () {
  if (window.top !== window || window.SpotPremiumReady) return;
  var ID = '[A-Za-z0-9]{22}';
  var ROW = '[data-testid="tracklist-row"]';
  var labels = (window.__SPOT_LOCALE || {}).labels || {};
  // Buttons of Spotify's own player bar and account widget, by data-testid.
  var BUTTONS = {
    'control-button-playpause': { kind: 'control', action: 'toggle' },
    'control-button-skip-forward': { kind: 'control', action: 'next' },
    'control-button-skip-back': { kind: 'control', action: 'previous' },
    'control-button-shuffle': { kind: 'control', action: 'shuffle' },
    'control-button-repeat': { kind: 'control', action: 'repeat' },
    'control-button-queue': { kind: 'showQueue' },
    'login-button': { kind: 'spotifyConnect' },
    'signup-button': { kind: 'spotifyConnect' },
    'user-widget-dropdown-logout': { kind: 'spotifyDisconnect' }
  };
  // Buttons Spotify marks only by their English aria-label.
  var NAMED = {
    'Connect to a device': { kind: 'control', action: 'output' },
    'Create playlist': { kind: 'createPlaylist' },
    'Create playlist or folder': { kind: 'createPlaylist' }
  };
  // The last state from the app. Download maps arrive only when they changed, so the last ones are
  // kept.
  var state = {}, downloads = {}, progress = {};
  // Per page: the main list's tracks by row index (Spotify renders long lists a window at a time),
  // the last prefetch ids, the last health report and the artist already reported.
  var pageUrl = '', listed = [], prefetched = null, health = '', artistSent = '', timer = 0;

  function t(key, args) {
    var value = labels[key] || key;
    for (var name in args || {}) value = value.split('{' + name + '}').join(args[name]);
    return value;
  }
  function post(message) {
    if (window.SpotPremiumBridge) window.SpotPremiumBridge.postMessage(JSON.stringify(message));
  }
  function notice(key) { return { kind: 'notice', message: t(key) }; }
  // The path without a leading /intl-xx segment or a trailing slash, as MainActivity.browsePath.
  function path(href) {
    return new URL(href, location.href).pathname.replace(/^\/intl-[^/]+/, '').replace(/\/$/, '') || '/';
  }
  function linkId(link, type) {
    var match = link && path(link.href).match(new RegExp('^/' + type + '/(' + ID + ')$'));
    return match ? match[1] : '';
  }
  function page() {
    var match = path(location.href).match(new RegExp('^/(album|playlist|artist|track)/(' + ID + ')$'));
    return match ? { type: match[1], id: match[2] } : { type: '', id: '' };
  }
  function main() { return document.querySelector('main') || document.body; }
  function text(element) { return element ? element.textContent.trim() : ''; }
  function heading() { return text(main() && main().querySelector('h1')); }
  function names(links) {
    var out = [];
    links.forEach(function (link) { var name = text(link); if (name && out.indexOf(name) < 0) out.push(name); });
    return out.join(', ');
  }
  // og:image describes the page the document was loaded for, so it counts only while og:url still
  // names the current page.
  function artwork() {
    var url = document.querySelector('meta[property="og:url"]'), image = document.querySelector('meta[property="og:image"]');
    return url && image && path(url.content) === path(location.href) ? image.content : '';
  }
  // The first m:ss or h:mm:ss text under root, in seconds; rows are skipped when asked.
  function seconds(root, skipRows) {
    var nodes = root ? root.querySelectorAll('span, div') : [];
    for (var i = 0; i < nodes.length; i++) {
      var match = nodes[i].childElementCount === 0 && text(nodes[i]).match(/^(?:(\d+):)?(\d+):(\d\d)$/);
      if (match && !(skipRows && nodes[i].closest(ROW))) return (+(match[1] || 0)) * 3600 + (+match[2]) * 60 + (+match[3]);
    }
    return 0;
  }
  function context() { var p = page(); return p.type && p.type !== 'track' ? p.type + ':' + p.id : ''; }
  // The track JSON the app reads (MusicLibrary.valid: a 22-character id, a title, both at most 200
  // characters), with the collection page as its recent destination.
  function track(id, title, artist, album, duration) {
    var p = page(), value = { id: id, title: title.slice(0, 200), artist: artist.slice(0, 200), album: album,
      duration: duration, sourceUrl: 'https://open.spotify.com/track/' + id };
    if (context()) value.recentDestination = { type: p.type, id: p.id, title: heading(), artwork: artwork() };
    return id && title ? value : null;
  }
  function rowTrack(row) {
    var link = row.querySelector('a[href*="/track/"]'), cells = row.querySelectorAll('[role="gridcell"]'), p = page();
    // The duration is in the last cell, which keeps a title such as "4:44" from being read as one.
    return track(linkId(link, 'track'), text(link),
      names(row.querySelectorAll('a[href*="/artist/"]')) || (p.type === 'artist' ? heading() : ''),
      text(row.querySelector('a[href*="/album/"]')) || (p.type === 'album' ? heading() : ''), seconds(cells[cells.length - 1] || row));
  }
  // The song of a /track/<id> page.
  function pageTrack() {
    var p = page(), root = main();
    if (p.type !== 'track' || !root) return null;
    return track(p.id, heading(), names(root.querySelectorAll('[data-testid="creator-link"]'))
      || text(root.querySelector('a[href*="/artist/"]')), text(root.querySelector('a[href*="/album/"]')), seconds(root, true));
  }
  // The page's main track list is the grid of the first row in the main view.
  function mainGrid() {
    var first = main() && main().querySelector(ROW);
    return first ? first.closest('[role="grid"]') || first.parentElement : null;
  }
  function pageTracks() { return listed.filter(Boolean); }
  function play(value, ctx, tracks) {
    // Tapping what already plays in the same context pauses or resumes it.
    if (value.id === state.id && state.queueContext === (ctx || 'radio:' + value.id)) return { kind: 'control', action: 'toggle' };
    if (!ctx) return Object.assign({ kind: 'track' }, value);
    var index = tracks.map(function (item) { return item.id; }).indexOf(value.id);
    return { kind: 'queue', tracks: tracks, index: Math.max(0, index), context: ctx };
  }

  // What a tap means: a message to post, {} to swallow the tap, or null to leave it to Spotify.
  function intent(element) {
    var row = element.closest(ROW), p = page();
    var download = element.closest('[data-spot-download]');
    if (download) {
      var song = row && rowTrack(row), status = song ? downloads[song.id] || '' : '';
      if (!song) return notice('Could not identify this item. Please retry.');
      return /^(complete|matching|queued|downloading)$/.test(status) ? { kind: 'downloads' } : Object.assign({ kind: 'download' }, song);
    }
    if (element.closest('[data-spot-collection]')) {
      var tracks = pageTracks();
      if (!tracks.length) return notice('Could not load songs. Please retry.');
      return { kind: 'collectionDownload', tracks: tracks, collection: { type: p.type, id: p.id, title: heading(),
        artwork: artwork(), sourceUrl: 'https://open.spotify.com/' + p.type + '/' + p.id } };
    }
    var tested = element.closest('[data-testid]'), test = tested && tested.getAttribute('data-testid');
    if (BUTTONS[test]) return BUTTONS[test];
    var named = element.closest('[aria-label]');
    if (named && NAMED[named.getAttribute('aria-label')]) return NAMED[named.getAttribute('aria-label')];
    var link = element.closest('a[href]'), target = link ? path(link.href) : '';
    if (target === '/collection' || target.indexOf('/collection/') === 0) return { kind: 'downloads' };
    if (target === '/preferences') return { kind: 'openSettings' };
    var menu = element.closest('[data-testid="more-button"], [data-testid="add-button"]');
    if (menu && (row || p.type === 'track')) {
      var chosen = row ? rowTrack(row) : pageTrack();
      if (!chosen) return notice('Could not identify this item. Please retry.');
      return menu.getAttribute('data-testid') === 'more-button'
        ? Object.assign({ kind: 'trackMenu', context: context() }, chosen) : Object.assign({ kind: 'addToPlaylist' }, chosen);
    }
    if (row) {
      // Artist and album links in a row still open their pages.
      if (element.closest('a[href*="/artist/"], a[href*="/album/"]')) return null;
      var tapped = rowTrack(row);
      if (!tapped) return notice('Could not identify this item. Please retry.');
      scan();
      var inList = row.closest('[role="grid"]') === mainGrid() && context();
      return play(tapped, inList ? context() : '', pageTracks());
    }
    var button = element.closest('[data-testid="play-button"]');
    if (!button) return null;
    if (p.type === 'track' && button.closest('[data-testid="action-bar-row"]')) {
      var single = pageTrack();
      return single ? play(single, '') : notice('Could not identify this item. Please retry.');
    }
    if (context() && button.closest('[data-testid="action-bar-row"]')) {
      scan();
      var list = pageTracks();
      if (!list.length) return notice('Could not load songs. Please retry.');
      return state.queueContext === context() ? { kind: 'control', action: 'toggle' } : play(list[0], context(), list);
    }
    // A card's play button: a song plays on its own, anything else opens its page.
    for (var box = button.parentElement; box && box !== document.body; box = box.parentElement) {
      var card = box.querySelector('a[href*="/track/"], a[href*="/album/"], a[href*="/playlist/"], a[href*="/artist/"]');
      if (!card) continue;
      var id = linkId(card, 'track');
      if (!id) { card.click(); return {}; }
      var found = track(id, text(card), names(box.querySelectorAll('a[href*="/artist/"]')), '', 0);
      return found ? play(found, '') : notice('Could not identify this item. Please retry.');
    }
    return notice('Could not identify this item. Please retry.');
  }

  window.addEventListener('click', function (event) {
    var element = event.target;
    if (!element || !element.closest) return;
    var message = intent(element);
    if (!message) return;
    event.preventDefault();
    event.stopImmediatePropagation();
    if (message.kind) post(message);
  }, true);
  // Spotify's desktop layout plays a row on double click; the single click already did.
  window.addEventListener('dblclick', function (event) {
    if (event.target.closest && event.target.closest(ROW)) { event.preventDefault(); event.stopImmediatePropagation(); }
  }, true);

  function downloadButton(row, id) {
    var button = row.querySelector('[data-spot-download]');
    if (!button) {
      var cells = row.querySelectorAll('[role="gridcell"]');
      button = document.createElement('button');
      button.type = 'button';
      button.setAttribute('data-spot-download', '');
      (cells[cells.length - 1] || row).appendChild(button);
    }
    var status = downloads[id] || '', share = progress[id], label, glyph;
    if (status === 'complete') { label = t('Downloaded — open Downloads'); glyph = '✓'; }
    else if (status === 'downloading' && share >= 0) {
      label = t('Downloading {percent}%', { percent: Math.round(share * 100) }); glyph = Math.round(share * 100) + '%';
    } else if (status === 'downloading') { label = t('Downloading…'); glyph = '…'; }
    else if (status === 'matching') { label = t('Queued · finding audio'); glyph = '…'; }
    else if (status === 'queued') { label = t('Queued'); glyph = '…'; }
    else { label = t('Download audio'); glyph = '↓'; }
    // Unchanged buttons are left alone, so painting causes no new mutations.
    if (button.getAttribute('aria-label') === label) return;
    button.setAttribute('aria-label', label);
    button.title = label;
    button.textContent = glyph;
  }

  // Marks the app's current song, adds the download buttons and, on album and playlist pages, the
  // collection download button.
  function paint() {
    if (document.head && !document.getElementById('spot-premium-style')) {
      var style = document.createElement('style');
      style.id = 'spot-premium-style';
      style.textContent = '[data-spot-current] a[href*="/track/"], [data-spot-current] a[href*="/track/"] * { color: #1db954 !important; }'
        + ' [data-spot-download] { background: none; border: 0; color: #a7a7a7; font: 14px sans-serif; min-width: 32px; padding: 0 6px; }'
        + ' [data-spot-collection] { background: none; border: 1px solid #a7a7a7; border-radius: 16px; color: #fff;'
        + ' font: bold 13px sans-serif; margin-left: 8px; padding: 6px 14px; }';
      document.head.appendChild(style);
    }
    document.querySelectorAll(ROW).forEach(function (row) {
      var id = linkId(row.querySelector('a[href*="/track/"]'), 'track');
      if (!id) return;
      var current = id === state.id;
      if (current !== row.hasAttribute('data-spot-current')) row.toggleAttribute('data-spot-current', current);
      downloadButton(row, id);
    });
    var p = page(), bar = main() && main().querySelector('[data-testid="action-bar-row"]');
    if (bar && (p.type === 'album' || p.type === 'playlist') && !bar.querySelector('[data-spot-collection]')) {
      var button = document.createElement('button');
      button.type = 'button';
      button.setAttribute('data-spot-collection', '');
      button.setAttribute('aria-label', t('Download album or playlist'));
      button.textContent = t('Download all');
      bar.appendChild(button);
    }
  }

  function headings() {
    return Array.prototype.map.call(document.querySelectorAll('h1, h2'), text).concat(document.title);
  }
  function failed() {
    var texts = headings();
    return texts.indexOf('Something went wrong') >= 0 || texts.indexOf(t('Something went wrong')) >= 0;
  }
  // Spotify's page for browsers it cannot serve names the browser in its heading and links to
  // other browsers.
  function unsupported() {
    return !!document.querySelector('a[href*="google.com/chrome"]') && !!document.querySelector('a[href*="mozilla.org"]')
      || /browser.*(not supported|isn.t supported|doesn.t support|unsupported)|unsupported browser|upgrade your browser/i.test(headings().join('\n'));
  }
  function contentReady() {
    return !!(main() && main().querySelector(ROW + ', h1, h2, [data-testid="search-input"]'));
  }

  // Sends the visible songs (the /track page's own song first) when they change, or always when
  // forced.
  function prefetch(force) {
    var tracks = [], own = pageTrack();
    if (own) tracks.push(own);
    document.querySelectorAll(ROW).forEach(function (row) {
      var box = row.getBoundingClientRect();
      if (tracks.length >= 50 || box.bottom <= 0 || box.top >= window.innerHeight) return;
      var song = rowTrack(row);
      if (song) tracks.push(song);
    });
    var ids = tracks.map(function (item) { return item.id; }).join();
    if (!force && ids === prefetched) return;
    prefetched = ids;
    post({ kind: 'prefetchPage', tracks: tracks });
  }

  function scan() {
    clearTimeout(timer);
    timer = 0;
    if (location.href !== pageUrl) {
      pageUrl = location.href; listed = []; prefetched = null; health = '';
    }
    var grid = mainGrid();
    if (grid && context()) grid.querySelectorAll(ROW).forEach(function (row, position) {
      var holder = row.closest('[aria-rowindex]'), song = rowTrack(row);
      if (song) listed[holder ? +holder.getAttribute('aria-rowindex') : position] = song;
    });
    paint();
    var report = failed() ? 'browseError' : unsupported() ? 'unsupportedBrowser' : contentReady() ? 'browseHealthy' : '';
    if (report && report !== health) { health = report; post({ kind: report, url: location.href }); }
    var p = page();
    if (p.type === 'artist' && artistSent !== p.id && heading()) {
      artistSent = p.id;
      post({ kind: 'recentArtist', type: 'artist', id: p.id, title: heading(), artwork: artwork() });
    }
    prefetch(false);
  }
  function schedule() { if (!timer) timer = setTimeout(scan, 250); }

  window.SpotPremiumAudio = {
    update: function (next) {
      state = next || {};
      if (state.downloads) downloads = state.downloads;
      if (state.downloadProgress) progress = state.downloadProgress;
      paint();
    },
    resumePrefetch: function () { prefetch(true); }
  };
  window.SpotPremiumContentReady = function () { return contentReady() || failed() || unsupported(); };
  // Changes route inside the page by tapping Spotify's own link to it; false asks the app for a
  // full load.
  window.SpotPremiumNavigate = function (destination) {
    if (path(location.href) === destination) return true;
    var link = Array.prototype.find.call(document.querySelectorAll('a[href]'), function (item) {
      return item.origin === location.origin && path(item.href) === destination;
    });
    if (!link) return false;
    link.click();
    return true;
  };

  new MutationObserver(schedule).observe(document, { childList: true, subtree: true });
  window.addEventListener('scroll', schedule, { capture: true, passive: true });
  window.SpotPremiumReady = true;
  post({ kind: 'ready' });
  schedule();
})();
