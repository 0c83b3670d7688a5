/*
 * Reads the signed-in Spotify library, or one playlist, for the import screens. The app evaluates
 * this file on open.spotify.com pages (SpotifyWebImportActivity, SpotifyDiscoveryService,
 * SpotifyImportService) and then calls window.SpotWebImport.start(options). Evaluating it again
 * keeps the object that is already there.
 *
 * The data comes from Spotify's Web API with the page's own session: every request the page sends
 * to a spotify.com host is watched for its bearer token, as is the page's own token response.
 * Results go back as JSON strings through the SpotImportBridge message listener; each message
 * carries the run id it belongs to and a kind.
 *
 * options: run, mode ("library" or "tracks"), path ("/playlist/<id>" or "/collection/tracks"),
 * resume, seed (a saved library checkpoint), readyTimeout (ms to wait for the page's session) and
 * nativeTimers (the app wakes the script through wait/wake because page timers are throttled
 * while the reader renders offscreen).
 */
(function () {
  'use strict';
  if (window.SpotWebImport) return;

  var API = 'https://api.spotify.com/v1/';
  // Chunks and checkpoints hold at most 50 items.
  var CHUNK = 50;
  var CANCELLED = { cancelled: true };
  var nativeFetch = window.fetch.bind(window);
  var session = { token: '', source: '', anonymous: false, account: null, checking: null, replayed: false };
  var seeds = {};
  var tickets = {};
  var ticketCount = 0;
  var active = null;
  var diagnostics = { reader_stage: 'idle' };

  // ---- The page's session -------------------------------------------------------------------

  function spotifyHost(url) {
    try {
      var host = new URL(url, location.href).hostname;
      return host === 'spotify.com' || /\.spotify\.com$/.test(host);
    } catch (error) {
      return false;
    }
  }

  function noteBearer(url, value, source) {
    var match = /^Bearer\s+(\S+)$/i.exec(String(value || ''));
    if (!match || !spotifyHost(url) || match[1] === session.token) return;
    session.token = match[1];
    session.source = source;
    session.anonymous = false;
  }

  function noteTokenResponse(data, source) {
    if (!data || typeof data.accessToken !== 'string' || !data.accessToken) return;
    session.token = data.accessToken;
    session.source = source;
    session.anonymous = data.isAnonymous === true;
  }

  function headerValue(headers, name) {
    if (!headers) return '';
    if (typeof headers.get === 'function') return headers.get(name) || '';
    if (Array.isArray(headers)) {
      for (var i = 0; i < headers.length; i++) {
        if (headers[i] && String(headers[i][0]).toLowerCase() === name) return headers[i][1];
      }
      return '';
    }
    for (var key in headers) if (key.toLowerCase() === name) return headers[key];
    return '';
  }

  function tokenRequest(url) {
    return spotifyHost(url) && /\/(api\/token|get_access_token)(\?|$)/.test(new URL(url, location.href).pathname + '?');
  }

  // Watches the page's own requests; our requests use nativeFetch and are not watched.
  window.fetch = function (input, init) {
    var url = typeof input === 'string' ? input : (input && input.url) || String(input);
    try {
      noteBearer(url, headerValue((init && init.headers) || (input && input.headers), 'authorization'), 'header');
    } catch (error) { /* the request goes ahead unchanged */ }
    var request = nativeFetch.apply(null, arguments);
    try {
      if (tokenRequest(url)) {
        request.then(function (response) { return response.clone().json(); })
          .then(function (data) { noteTokenResponse(data, 'token_response'); })
          .catch(function () {});
      }
    } catch (error) { /* not a URL */ }
    return request;
  };

  var xhrOpen = XMLHttpRequest.prototype.open;
  var xhrHeader = XMLHttpRequest.prototype.setRequestHeader;
  XMLHttpRequest.prototype.open = function (method, url) {
    this.__spotImportUrl = String(url);
    return xhrOpen.apply(this, arguments);
  };
  XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
    if (String(name).toLowerCase() === 'authorization') noteBearer(this.__spotImportUrl, value, 'header');
    return xhrHeader.apply(this, arguments);
  };

  // Asks once more for the token the page asked for when it loaded, in case that request came
  // before this script was evaluated.
  function replayTokenRequest() {
    if (session.replayed || !window.performance || !performance.getEntriesByType) return;
    session.replayed = true;
    var urls = performance.getEntriesByType('resource').map(function (entry) { return entry.name; })
      .filter(function (url) { return url.indexOf(location.origin + '/') === 0 && tokenRequest(url); });
    if (!urls.length) return;
    nativeFetch(urls[urls.length - 1], { credentials: 'include' })
      .then(function (response) { return response.ok ? response.json() : null; })
      .then(function (data) { if (!session.token) noteTokenResponse(data, 'replay'); })
      .catch(function () {});
  }

  // ---- Runs, timers and messages -------------------------------------------------------------

  function failure(code, message) {
    var error = new Error(message);
    error.code = code;
    return error;
  }

  function check(run) {
    if (run && run !== active) throw CANCELLED;
  }

  function post(run, message) {
    if (!run || run !== active) return;
    message.run = run.id;
    try { window.SpotImportBridge.postMessage(JSON.stringify(message)); } catch (error) { /* no listener */ }
  }

  // With nativeTimers each step is a wait message; the app answers with wake(ticket) after the
  // delay, which it clamps to 50..1000 ms.
  function sleep(run, ms) {
    if (!run || !run.nativeTimers) return new Promise(function (resolve) { setTimeout(resolve, ms); });
    var until = Date.now() + ms;
    return new Promise(function (resolve) {
      (function step() {
        var left = until - Date.now();
        if (left <= 0 || run !== active) { resolve(); return; }
        var ticket = String(++ticketCount);
        tickets[ticket] = step;
        post(run, { kind: 'wait', ticket: ticket, ms: Math.max(50, Math.min(1000, left)) });
      })();
    });
  }

  function progress(run, loaded, total, stage, recovering) {
    diagnostics.reader_stage = stage;
    diagnostics.reader_loaded = loaded;
    diagnostics.reader_total = total;
    post(run, { kind: 'progress', loaded: loaded, total: total, stage: stage, recovering: !!recovering });
  }

  function finish(run) {
    if (active !== run) return;
    active = null;
    seeds = {};
  }

  // Sends a result as begin, chunks of at most 50 items, and end.
  function deliver(run, items, begin, end) {
    diagnostics.reader_stage = 'sending';
    post(run, Object.assign({ kind: 'begin', count: items.length }, begin));
    for (var offset = 0; offset < items.length; offset += CHUNK) {
      post(run, { kind: 'chunk', offset: offset, items: items.slice(offset, offset + CHUNK) });
    }
    diagnostics.reader_stage = 'done';
    post(run, Object.assign({ kind: 'end', count: items.length, total: begin.total }, end));
    finish(run);
  }

  function state() {
    var copy = Object.assign({}, diagnostics);
    copy.reader_has_token = !!session.token;
    copy.reader_token_source = session.source;
    copy.reader_seeded = Object.keys(seeds).length;
    copy.reader_active = !!active;
    if (active) copy.reader_elapsed_ms = Date.now() - active.startedAt;
    return copy;
  }

  // ---- Web API -------------------------------------------------------------------------------

  async function token(run, timeout, stale) {
    var until = Date.now() + timeout;
    var replayAt = Date.now() + 1500;
    while (!session.token || session.token === stale) {
      check(run);
      if (Date.now() >= until) {
        throw stale ? failure('account_not_ready', 'Sign in to Spotify to continue your import.')
          : failure('playlist_not_ready', "Spotify's page did not finish loading. Retrying…");
      }
      if (Date.now() >= replayAt) replayTokenRequest();
      await sleep(run, 250);
    }
    if (session.anonymous) throw failure('account_not_ready', 'Sign in to Spotify to continue your import.');
    return session.token;
  }

  // GET with retries: network failures, 408, 425, 429 and 5xx are tried four times; a 401 waits
  // briefly for the page's next token before it is taken as signed out.
  async function api(run, url, missingCode) {
    var stale = '';
    for (var attempt = 1; ; attempt++) {
      var bearer = await token(run, stale ? 5000 : (run ? run.readyTimeout : 20000), stale);
      var response;
      try {
        response = await nativeFetch(url, { headers: { authorization: 'Bearer ' + bearer, accept: 'application/json' } });
      } catch (error) {
        check(run);
        diagnostics.reader_api_status = 0;
        if (attempt >= 4) throw failure('network_error', "Couldn't reach Spotify. Check your connection.");
        await sleep(run, attempt * 1500);
        continue;
      }
      check(run);
      diagnostics.reader_api_status = response.status;
      if (response.ok) return response.json();
      if (response.status === 401) {
        if (stale) throw failure('account_not_ready', 'Sign in to Spotify to continue your import.');
        stale = bearer;
        continue;
      }
      if (response.status === 404 && missingCode) {
        throw failure(missingCode, 'This playlist is no longer available on Spotify.');
      }
      if ((response.status === 408 || response.status === 425 || response.status === 429 || response.status >= 500) && attempt < 4) {
        var after = Number(response.headers.get('retry-after')) * 1000;
        await sleep(run, Math.min(30000, after > 0 ? after : attempt * 2000));
        continue;
      }
      throw failure('http_' + response.status, 'Spotify returned ' + response.status + '. Retrying…');
    }
  }

  async function account(run) {
    if (session.account) return session.account;
    var me = await api(run, API + 'me');
    if (!me || typeof me.id !== 'string' || !me.id) throw failure('account_not_ready', 'Sign in to Spotify to continue your import.');
    session.account = { id: me.id, name: me.display_name || me.id };
    return session.account;
  }

  // Next links are followed only on the Web API, so the token never goes anywhere else.
  function nextPage(page, count) {
    var url = page && typeof page.next === 'string' ? page.next : '';
    if (url && url.indexOf(API) !== 0) throw failure('invalid_transfer', 'Spotify returned an unexpected page link. Retrying…');
    if (url && !count) throw failure('playlist_read_timeout', 'Spotify stopped loading the full playlist. Retrying…');
    return url;
  }

  // ---- One playlist or Liked Songs -----------------------------------------------------------

  // Maps one playlist or saved-track entry to {track} or to {id, reason} when it is skipped.
  function track(entry) {
    var value = entry && (entry.item || entry.track);
    if (!value) return { id: '', reason: 'spotify_not_found' };
    if (entry.is_local || value.is_local) return { id: '', reason: 'local_file' };
    if ((value.type || 'track') !== 'track') return { id: '', reason: String(value.type) };
    var id = typeof value.id === 'string' ? value.id : '';
    if (!/^[A-Za-z0-9]{22}$/.test(id)) return { id: '', reason: 'spotify_not_found' };
    var title = String(value.name || '').trim();
    // A row Spotify sent without a name keeps the metadata checkpointed on an earlier try.
    if (!title) return seeds[id] ? { track: seeds[id] } : { id: id, reason: 'spotify_metadata_empty' };
    var artists = (value.artists || []).map(function (artist) { return artist && artist.name; })
      .filter(Boolean).join(', ');
    return {
      track: {
        id: id,
        title: title.slice(0, 200),
        artist: artists.slice(0, 200),
        duration: (Number(value.duration_ms) || 0) / 1000,
        sourceUrl: 'https://open.spotify.com/track/' + id
      }
    };
  }

  async function readTracks(run) {
    var liked = run.path === '/collection/tracks';
    var playlist = /^\/playlist\/([A-Za-z0-9]{22})$/.exec(run.path);
    if (!liked && !playlist) throw failure('unsupported_page', 'This Spotify page is not a playlist.');
    progress(run, 0, 0, 'grid_loading');
    var title, owner, page;
    if (liked) {
      owner = (await account(run)).id;
      title = 'Liked Songs';
      page = await api(run, API + 'me/tracks?limit=50');
    } else {
      // The playlist object carries its first page of items and the link to the next one.
      var source = await api(run, API + 'playlists/' + playlist[1], 'playlist_unavailable');
      title = source.name || '';
      owner = (source.owner && source.owner.id) || '';
      page = source.items || source.tracks;
      if (!page) throw failure('playlist_not_ready', 'Spotify did not return the playlist songs. Retrying…');
      if (!Array.isArray(page.items) && typeof page.href === 'string' && page.href.indexOf(API) === 0) {
        page = await api(run, page.href + (page.href.indexOf('?') < 0 ? '?' : '&') + 'limit=50');
      }
    }
    var tracks = [], skippedItems = [], skippedCounts = {}, rows = 0, total = 0, seen = {};
    while (page) {
      var entries = page.items || [];
      total = typeof page.total === 'number' ? page.total : rows + entries.length;
      var observed = [];
      entries.forEach(function (entry) {
        rows++;
        var result = track(entry);
        if (result.track) {
          tracks.push(result.track);
          observed.push(result.track);
        } else {
          skippedCounts[result.reason] = (skippedCounts[result.reason] || 0) + 1;
          if (skippedItems.length < 100) skippedItems.push({ id: result.id, position: rows, reason: result.reason });
        }
      });
      for (var offset = 0; offset < observed.length; offset += CHUNK) {
        post(run, { kind: 'track_checkpoint', sourcePath: run.path, items: observed.slice(offset, offset + CHUNK) });
      }
      progress(run, rows, Math.max(total, rows), 'reading');
      var url = nextPage(page, entries.length);
      if (!url) break;
      if (seen[url]) throw failure('invalid_transfer', 'Spotify returned a repeated page. Retrying…');
      seen[url] = true;
      page = await api(run, url);
    }
    if (rows < total) throw failure('playlist_read_timeout', 'Spotify stopped loading the full playlist. Retrying…');
    // Every row is either read or skipped, so count + skipped always equals total.
    deliver(run, tracks, {
      total: rows, skipped: rows - tracks.length, sourcePath: run.path, title: title, owner: owner,
      skipped_items: skippedItems, skipped_counts: skippedCounts, diagnostics: state()
    }, { skipped: rows - tracks.length, sourcePath: run.path });
  }

  // ---- The library ---------------------------------------------------------------------------

  function choice(playlist) {
    if (!playlist || typeof playlist.id !== 'string' || !/^[A-Za-z0-9]{22}$/.test(playlist.id)) return null;
    var title = String(playlist.name || '').trim();
    var image = playlist.images && playlist.images[0];
    var item = { uri: 'spotify:playlist:' + playlist.id, title: (title || 'Untitled playlist').slice(0, 200), artwork: (image && image.url) || '' };
    // An untitled playlist takes the title the playlist read reports later.
    if (!title) item.untitled = true;
    return item;
  }

  // Positions are 1-based over Liked Songs (when it has songs) followed by the saved playlists.
  // A resumed scan with a checkpoint for the same number of positions skips pages it has seen.
  async function readLibrary(run) {
    var seed = run.resume && run.seed && Array.isArray(run.seed.visited) ? run.seed : null;
    progress(run, 0, 0, 'grid_loading', !!seed);
    var me = await account(run);
    var saved = await api(run, API + 'me/tracks?limit=1');
    var first = await api(run, API + 'me/playlists?limit=50&offset=0');
    var liked = (saved && saved.total > 0) ? 1 : 0;
    var playlists = typeof first.total === 'number' ? first.total : (first.items || []).length;
    var expected = liked + playlists;
    if (seed && seed.expected !== expected) seed = null;
    var recovering = !!seed;
    var visited = {}, items = [], uris = {}, failed = null;
    function add(item) {
      if (item && !uris[item.uri]) { uris[item.uri] = true; items.push(item); }
    }
    function visitedList() {
      return Object.keys(visited).map(Number).sort(function (a, b) { return a - b; });
    }
    function report() {
      post(run, { kind: 'checkpoint', checkpoint: { expected: expected, visited: visitedList(), items: items.slice() } });
      progress(run, visitedList().length, expected, 'reading', recovering);
    }
    if (seed) {
      seed.visited.forEach(function (position) { if (position >= 1 && position <= expected) visited[position] = true; });
      (seed.items || []).forEach(add);
    }
    if (liked) {
      visited[1] = true;
      add({ uri: 'spotify:collection:tracks', title: 'Liked Songs', artwork: '' });
    }
    for (var offset = 0; offset < playlists; offset += CHUNK) {
      var base = liked + offset, size = Math.min(CHUNK, playlists - offset), done = true;
      for (var position = base + 1; position <= base + size; position++) if (!visited[position]) done = false;
      if (done && offset > 0) continue;
      var page;
      try {
        page = offset === 0 ? first : await api(run, API + 'me/playlists?limit=50&offset=' + offset);
      } catch (error) {
        // A page that keeps failing is left unvisited and reported as missing.
        if (error === CANCELLED || error.code === 'account_not_ready') throw error;
        failed = error;
        continue;
      }
      // Each position adds at most one item, and positions a resumed scan already saw keep the
      // checkpointed item, so the items never outnumber the checked positions.
      (page.items || []).forEach(function (playlist, index) {
        var at = base + index + 1;
        if (at > expected || visited[at]) return;
        visited[at] = true;
        add(choice(playlist));
      });
      report();
    }
    var checked = visitedList().length;
    if (failed && checked === 0) throw failed;
    report();
    var missing = [];
    for (var slot = 1; slot <= expected; slot++) if (!visited[slot]) missing.push(slot);
    var details = state();
    details.reader_empty_library = expected === 0;
    details.reader_recovering = recovering;
    deliver(run, items, {
      total: expected, checked: checked, incomplete: checked < expected, missing: missing,
      account: me, diagnostics: details
    }, {});
  }

  // ---- Interface -----------------------------------------------------------------------------

  window.SpotWebImport = {
    // Answers at once from what is known and starts a check in the background; the activity
    // polls it every 500 ms during sign-in.
    inspect: function () {
      if (!session.checking) {
        session.checking = account(null).catch(function () {}).then(function () {
          if (!session.account) setTimeout(function () { session.checking = null; }, 2000);
        });
      }
      return session.account ? { signedIn: true, account: session.account }
        : { signedIn: false, account: { id: '', name: '' } };
    },

    start: function (options) {
      options = options || {};
      this.cancel(true);
      var run = {
        id: String(options.run || ''),
        mode: options.mode === 'library' ? 'library' : 'tracks',
        path: String(options.path || '').replace(/^\/intl-[^/]+/, '').replace(/\/+$/, ''),
        resume: options.resume === true,
        seed: options.seed || null,
        readyTimeout: Math.max(1000, Number(options.readyTimeout) || 20000),
        nativeTimers: options.nativeTimers === true,
        startedAt: Date.now()
      };
      active = run;
      diagnostics = { reader_stage: 'starting', reader_mode: run.mode, reader_resume: run.resume };
      (run.mode === 'library' ? readLibrary(run) : readTracks(run)).catch(function (error) {
        if (error === CANCELLED || run !== active) return;
        var code = (error && error.code) || 'scan_error';
        diagnostics.reader_stage = 'error';
        diagnostics.reader_error_code = code;
        post(run, {
          kind: 'error', code: code,
          message: (error && error.code && error.message) || 'Could not read this playlist.',
          diagnostics: state()
        });
        finish(run);
      });
    },

    // Tracks checkpointed on an earlier try, sent in batches before start.
    seedTracks: function (tracks) {
      (tracks || []).forEach(function (item) {
        if (item && /^[A-Za-z0-9]{22}$/.test(item.id) && String(item.title || '').trim()) seeds[item.id] = item;
      });
    },

    wake: function (ticket) {
      var step = tickets[ticket];
      delete tickets[ticket];
      if (step) step();
    },

    state: state,

    // Stops the current run; the seeds stay only when a new run replaces it.
    cancel: function (keepSeeds) {
      active = null;
      if (keepSeeds !== true) seeds = {};
      var waiting = tickets;
      tickets = {};
      Object.keys(waiting).forEach(function (ticket) { waiting[ticket](); });
      if (diagnostics.reader_stage !== 'done' && diagnostics.reader_stage !== 'error') diagnostics.reader_stage = 'cancelled';
    }
  };
})();
