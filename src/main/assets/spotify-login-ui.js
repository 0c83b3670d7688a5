/*
 * Hides the sign-in choices the import window would block. SpotifyWebImportActivity puts
 * window.__spotAppleLoginEnabled and window.__spotGoogleLoginEnabled in front of this file, runs
 * it at document start on accounts.spotify.com and open.spotify.com, and evaluates it again on
 * each Spotify sign-in page before revealing it, so hiding takes effect at once and is kept up to
 * date while the page renders. Facebook always leads off Spotify's and the enabled providers'
 * sites; Apple and Google stay only while enabled. The email or username form is left alone.
 */
(function () {
  'use strict';
  var ui = window.__spotLoginUi || (window.__spotLoginUi = {});
  var hosts = { facebook: 'facebook.com', apple: 'appleid.apple.com', google: 'accounts.google.com' };
  var blocked = ['facebook'];
  if (window.__spotAppleLoginEnabled !== true) blocked.push('apple');
  if (window.__spotGoogleLoginEnabled !== true) blocked.push('google');

  var selectors = [];
  blocked.forEach(function (name) {
    selectors.push('[data-testid="' + name + '-login"]', '[data-testid="' + name + '-login-button"]',
      'a[href*="' + hosts[name] + '"]');
  });
  ui.css = selectors.join(',') + '{display:none!important}';
  // Provider names are not translated, so buttons without a test id are matched by them.
  ui.label = new RegExp('\\b(' + blocked.join('|') + ')\\b', 'i');

  // Labels are only read on sign-in pages, where every button with a provider name is a
  // provider button.
  function signInPage() {
    return location.hostname === 'accounts.spotify.com'
      || /^(\/intl-[^/]+)?\/login(\/|$)/.test(location.pathname);
  }

  ui.apply = function () {
    var root = document.documentElement;
    if (!root) return;
    if (!ui.style || !ui.style.isConnected) {
      ui.style = document.createElement('style');
      (document.head || root).appendChild(ui.style);
    }
    if (ui.style.textContent !== ui.css) ui.style.textContent = ui.css;
    if (!signInPage()) return;
    var buttons = document.querySelectorAll('button, a, [role="button"]');
    for (var i = 0; i < buttons.length; i++) {
      if (ui.label.test(buttons[i].textContent || '')) buttons[i].style.setProperty('display', 'none', 'important');
    }
  };

  ui.apply();
  if (!ui.observer) {
    // Spotify builds its sign-in page after this runs and rebuilds parts of it while the user
    // moves through the steps.
    ui.observer = new MutationObserver(function () { ui.apply(); });
    ui.observer.observe(document, { childList: true, subtree: true });
  }
})();
