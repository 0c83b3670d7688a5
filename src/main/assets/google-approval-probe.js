/*
 * Probe for SpotifyGoogleApprovalMonitor on Google's sign-in approval page. The monitor puts this
 * file in front of each readiness and start call, so the object is made once and then kept.
 *
 * readiness(url) -> "ready" when this document is url and has finished loading with nothing
 *   marked busy, else "busy".
 * start({id, url}) -> {id, stage: "pending"} after sending a GET for the same document, or
 *   {id, stage: "ineligible"} when url is not this page.
 * result(id) -> {id, stage}: "pending" while the GET runs, "waiting" when Google still serves the
 *   page, "redirect" when Google answers with a redirect (the approval went through), "error" for
 *   any other answer, "cancelled" after cancel(), "unknown" for an id that was never started.
 * cancel() aborts the GET in flight.
 */
(function () {
  'use strict';
  if (window.__spotGoogleApprovalProbeV1) return;
  var probe = { id: '', stage: '', controller: null };

  // The same document means the same origin, path and query; the fragment does not count.
  function sameDocument(url) {
    try {
      var target = new URL(String(url), location.href);
      return target.origin === location.origin && target.pathname === location.pathname
        && target.search === location.search;
    } catch (error) {
      return false;
    }
  }

  window.__spotGoogleApprovalProbeV1 = {
    readiness: function (url) {
      return sameDocument(url) && document.readyState === 'complete'
        && !document.querySelector('[aria-busy="true"]') ? 'ready' : 'busy';
    },

    start: function (request) {
      var id = String((request && request.id) || '');
      if (!id || location.protocol !== 'https:' || !sameDocument(request.url)) return { id: id, stage: 'ineligible' };
      this.cancel();
      var controller = typeof AbortController === 'function' ? new AbortController() : null;
      var current = probe = { id: id, stage: 'pending', controller: controller };
      // redirect: 'manual' keeps a redirect from being followed, so it shows as opaqueredirect.
      fetch(location.href.split('#')[0], {
        method: 'GET', credentials: 'include', redirect: 'manual', cache: 'no-store',
        signal: controller ? controller.signal : undefined
      }).then(function (response) {
        if (current.stage !== 'pending') return;
        current.stage = response.type === 'opaqueredirect' || (response.status >= 300 && response.status < 400)
          ? 'redirect' : response.ok ? 'waiting' : 'error';
      }).catch(function () {
        if (current.stage === 'pending') current.stage = 'error';
      });
      return { id: id, stage: 'pending' };
    },

    result: function (id) {
      return probe.id && probe.id === String(id) ? { id: probe.id, stage: probe.stage } : { id: String(id), stage: 'unknown' };
    },

    cancel: function () {
      if (probe.stage !== 'pending') return;
      probe.stage = 'cancelled';
      if (probe.controller) probe.controller.abort();
    }
  };
})();
