/*
 * Races several playback resolve attempts and delivers the first usable JSON result on the main
 * handler. The constructor launches one candidate. A repeating tick posted on main then evicts the
 * oldest attempt once the race is full and stale, tops the race back up with fresh attempts on the
 * proxy pool, and reschedules itself. Worker threads only run the resolver and post outcomes back
 * to main, where the first success closes the race, cancelling every other candidate, before it
 * reports ready. selected() picks route, width and head start from the network policy and wraps
 * the result to learn which route worked.
 */
package com.garrator.craveplay;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class PlaybackResolveRace implements AutoCloseable {
  /**
   * Shared by every race that does not pass its own pools: 3 threads serve direct attempts and 8
   * serve proxy attempts.
   */
  private static final ThreadPoolExecutor DIRECT = pool(3);
  private static final ThreadPoolExecutor PROXY = pool(8);

  interface Resolve { JSONObject get(PageAudioPrefetch.Control c) throws Exception; }

  interface Result {
    void ready(JSONObject data);
    void failed(Exception error);
  }

  /**
   * One in-flight attempt: its number drives the lookup variations in launch, at is its launch
   * time used for eviction age and deadline, and future is kept so close and makeRoom can
   * interrupt it.
   */
  private static final class Candidate {
    final int number;
    final PageAudioPrefetch.Control control = new PageAudioPrefetch.Control();
    final long at = SystemClock.elapsedRealtime();
    Future<?> future;

    Candidate(int number) { this.number = number; }
  }

  private final Handler main;
  private final LongSupplier delay;
  private final Resolve fresh;
  private final Result result;
  private final ThreadPoolExecutor directPool;
  private final ThreadPoolExecutor proxyPool;
  private final int width;
  private final boolean fast;
  private final boolean pacedRetries;
  private final long began = SystemClock.elapsedRealtime();
  /**
   * Live attempts in launch order, oldest first; worker lambdas never touch it directly but post
   * back to main, where removal happens.
   */
  private final ArrayDeque<Candidate> candidates = new ArrayDeque<>();
  private final Runnable tick;
  /**
   * Launch counter, so candidate numbers start at 1 and never repeat within one race.
   */
  private int launched;
  private volatile boolean closed;

  /**
   * Core and maximum threads are equal, and with core timeout enabled idle threads exit after 30
   * seconds. The SynchronousQueue holds no tasks, so a submit when every thread is busy is
   * rejected rather than queued, which launch turns into a reported failure and a retry.
   */
  static ThreadPoolExecutor pool(int size) {
    ThreadPoolExecutor value = new ThreadPoolExecutor(size, size, 30L,
        TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    value.allowCoreThreadTimeOut(true);
    return value;
  }

  static PlaybackResolveRace selected(
      Context context,
      Handler main,
      LongSupplier delay,
      Resolve resolve,
      Resolve fresh,
      Result result,
      boolean forceProxy
  ) {
    return selected(context, main, delay, resolve, fresh, result, forceProxy, DIRECT, PROXY);
  }

  static PlaybackResolveRace selected(
      Context context,
      Handler main,
      LongSupplier delay,
      Resolve resolve,
      Resolve fresh,
      Result result,
      boolean forceProxy,
      ThreadPoolExecutor directPool,
      ThreadPoolExecutor proxyPool
  ) {
    int mode = StreamingNetworkPolicy.mode(context);
    // OFF runs every candidate on the direct pool, two in parallel from the start, with no
    // route learning.
    if (mode == StreamingNetworkPolicy.OFF) {
      return new PlaybackResolveRace(
          main, delay, resolve, fresh, result, true, directPool, directPool, 2, 0L, true);
    }
    // A learned proxy preference only counts in AUTO mode; forceProxy or mode ON also start on the
    // proxy.
    final boolean learned = mode == StreamingNetworkPolicy.AUTO
        && StreamingRouteMemory.prefersProxy(context);
    boolean proxyFirst = forceProxy || mode == StreamingNetworkPolicy.ON || learned;
    String network = StreamingRouteMemory.network(context);
    long began = SystemClock.elapsedRealtime();
    AtomicReference<PageAudioPrefetch.Control> first = new AtomicReference<>();
    AtomicBoolean directFailed = new AtomicBoolean();
    // Remembers the first control and whether its direct connection failed.
    Resolve tracked = control -> {
      // tracked is passed only as the first candidate's resolver, so first holds that candidate's
      // control.
      first.set(control);
      control.preferProxy = learned;
      try {
        return resolve.get(control);
      } catch (Exception e) {
        // Cancelled attempts are excluded so an interruption by the race itself is not recorded as
        // a broken direct route.
        if (!control.cancelled && StreamingRouteMemory.connectionFailure(e)) {
          directFailed.set(true);
        }
        throw e;
      }
    };
    Result wrapped = new Result() {
      @Override public void ready(JSONObject data) {
        PageAudioPrefetch.Control firstControl = first.get();
        // Route memory is updated only when the route was chosen automatically: mode AUTO, not
        // forced, and not already learned to prefer the proxy.
        if (mode == StreamingNetworkPolicy.AUTO
            && !forceProxy && !learned && firstControl != null) {
          boolean directFallback = directFailed.get()
              || firstControl.network.directFallback;
          // Proxy success is remembered only if direct fell back or the race took at least 1.5 s;
          // e.g. a proxy win after 800 ms with no direct fallback leaves route memory unchanged.
          if ("proxy".equals(data.optString("route")) && (directFallback
              || SystemClock.elapsedRealtime() - began >= 1500L)) {
            StreamingRouteMemory.proxyWorked(
                context, network, directFallback);
          } else if ("device".equals(data.optString("route"))
              && firstControl.network.directAttempted) {
            // A device-route win counts for direct only when the first attempt actually tried
            // direct.
            StreamingRouteMemory.directWorked(context, network);
          }
        }
        result.ready(data);
      }

      @Override public void failed(Exception error) { result.failed(error); }
    };
    // Constrained devices race fewer candidates at once.
    int width = ResourcePolicy.conserve(context) ? 2 : 4;
    // Proxy-first fills the race immediately; otherwise the direct attempt gets a head start.
    long initialDelay = proxyFirst ? 0L : 350L;
    return new PlaybackResolveRace(
        main, delay, tracked, fresh, wrapped, !proxyFirst,
        directPool, proxyPool, width, initialDelay, true);
  }

  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result) {
    this(main, delay, resolve, fresh, result, true);
  }

  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result, boolean direct) {
    this(main, delay, resolve, fresh, result, direct, DIRECT, PROXY);
  }

  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result, boolean direct, boolean fast) {
    this(main, delay, resolve, fresh, result, direct, DIRECT, PROXY,
        2, fast ? 0L : -1L, fast);
  }

  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result, boolean direct,
                      ThreadPoolExecutor directPool,
                      ThreadPoolExecutor proxyPool) {
    this(main, delay, resolve, fresh, result, direct, directPool,
        proxyPool, 2, -1L, false);
  }

  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result, boolean direct,
                      ThreadPoolExecutor directPool,
                      ThreadPoolExecutor proxyPool,
                      boolean fast) {
    this(main, delay, resolve, fresh, result, direct, directPool,
        proxyPool, 2, fast ? 0L : -1L, fast);
  }

  /**
   * initialDelay 0 fills the race at once, a negative value waits one delay period before the
   * first tick, and a positive value is used as the first tick's delay. fast sets per-candidate
   * flags, a 10 s minimum budget and shorter eviction and retry times.
   */
  PlaybackResolveRace(Handler main, LongSupplier delay, Resolve resolve,
                      Resolve fresh, Result result, boolean direct,
                      ThreadPoolExecutor directPool,
                      ThreadPoolExecutor proxyPool,
                      int width, long initialDelay, boolean fast) {
    this.main = main;
    this.delay = delay;
    this.fresh = fresh;
    this.result = result;
    this.directPool = directPool;
    this.proxyPool = proxyPool;
    this.width = width;
    this.fast = fast;
    // A race that did not start direct retries at the full delay instead of capping it at 1 s.
    pacedRetries = !direct;
    // Each tick evicts a stale oldest attempt, tops up to width and reposts itself; failures and
    // rejections can move the next tick through schedule.
    tick = () -> {
      if (closed) return;
      makeRoom(); fill();
      schedule(delay.getAsLong());
    };
    // The first candidate uses the selected route; later ones go through the proxy pool.
    launch(resolve, direct ? directPool : proxyPool);
    if (initialDelay == 0L) fill();
    schedule(initialDelay <= 0L ? delay.getAsLong() : initialDelay);
  }

  private void fill() {
    while (!closed && candidates.size() < width) {
      // launch adds the candidate before submitting and removes it on rejection, so an unchanged
      // size means the pool refused it.
      int before = candidates.size();
      launch(fresh, proxyPool);
      // Stop when the launch was rejected; the next tick retries.
      if (candidates.size() == before) return;
    }
  }

  /**
   * Removing the pending tick first keeps only one tick queued, so a retry delay replaces the next
   * run rather than adding one; the delay is never below 10 ms.
   */
  private void schedule(long value) {
    main.removeCallbacks(tick);
    if (!closed) main.postDelayed(tick, Math.max(10L, value));
  }

  /**
   * Fast races allow at least 10 s per attempt; e.g. delay 1000 gives 4000 normally but 10 000
   * when fast.
   */
  private long budget() {
    if (fast) {
      return Math.max(10_000L, candidateBudget(delay.getAsLong()));
    }
    return candidateBudget(delay.getAsLong());
  }

  /**
   * Only a full race evicts, and only its oldest attempt once older than the limit: fast uses
   * max(250, delay), so delay 3000 evicts after 3 s; otherwise budget(), 12 s for delay 3000.
   * Eviction cancels the control and interrupts the future so fill can reuse the slot in the same
   * tick.
   */
  private void makeRoom() {
    if (candidates.size() < width) return;
    Candidate oldest = candidates.peekFirst();
    long limit = fast
        ? Math.max(250L, delay.getAsLong()) : budget();
    if (SystemClock.elapsedRealtime() - oldest.at < limit) return;
    candidates.removeFirst();
    oldest.control.cancel();
    if (oldest.future != null) oldest.future.cancel(true);
  }

  /**
   * Four times the delay clamped to 1–30 s: delay 100 gives 1000, 3000 gives 12 000, 10 000 gives
   * 30 000.
   */
  static long candidateBudget(long value) {
    return Math.max(1_000L, Math.min(30_000L, value * 4L));
  }

  /**
   * Rate limiting and proxy errors back off longest in every mode. Otherwise fast races retry
   * after 350 ms, and others after the delay, capped at 1 s for direct-started races and never
   * below 250 ms; e.g. delay 3000 gives 1000 direct and 3000 paced.
   */
  private long retryDelay(Exception error) {
    String code = Telemetry.code(error);
    if ("rate_limited".equals(code)) return 1_500L;
    if ("proxy_auth_failed".equals(code) || "proxy_unavailable".equals(code)) {
      return 3_000L;
    }
    if (fast) return 350L;
    return Math.max(250L, pacedRetries
        ? delay.getAsLong() : Math.min(1_000L, delay.getAsLong()));
  }

  private void launch(Resolve resolve, ThreadPoolExecutor pool) {
    if (closed) return;
    pool.purge();
    Candidate candidate = new Candidate(++launched);
    candidate.control.independentResolution = fast;
    // Per-candidate lookup variations, chosen by the candidate's number.
    candidate.control.network.fastMedia =
        fast && candidate.number % (width + 1) != 0;
    // E.g. width 4 in a fast race: candidate 5 is the first without fast media, only candidate 1
    // uses the shared lookup, 2 and 6 use music search, and 4 and 8 use proxy discovery.
    candidate.control.network.skipSharedLookup =
        candidate.number > 1;
    candidate.control.network.musicSearch =
        candidate.number % 2 == 0 && candidate.number % 4 != 0;
    candidate.control.network.proxyDiscovery = candidate.number % 4 == 0;
    // The deadline is launch time plus budget, the same age at which a full non-fast race evicts
    // the attempt.
    candidate.control.network.deadlineAt =
        candidate.at + budget();
    // Added before submitting so fill and the rejection path can detect a refused launch by size.
    candidates.add(candidate);
    try {
      candidate.future = pool.submit(() -> {
        try {
      JSONObject data = resolve.get(candidate.control);
      // A payload carrying error is turned into a failure so it takes the retry path below.
      if (data.has("error")) { throw new AudioLookupException(data); }
      // Adds startup diagnostics: race kind, candidate number, width, launch offset and total time
      // since the race began.
      data.put("startup_race", fast
              ? ("device".equals(data.optString("route"))
                    ? "parallel_direct" : "parallel_proxy")
              : "staggered")
          .put("startup_candidate", candidate.number)
          .put("startup_width", width)
          .put("startup_launch_delay_ms", candidate.at - began)
          .put("startup_race_ms",
              SystemClock.elapsedRealtime() - began);
      main.post(() -> {
        // Only the first success to reach main wins; close marks the race closed and cancels the
        // rest, so later successes and failures are dropped.
        if (!closed && !candidate.control.cancelled) {
          close();
          result.ready(data);
        }
      });
    } catch (Exception failure) {
          main.post(() -> {
            if (closed || candidate.control.cancelled) return;
            // Dropping the failed attempt frees its slot for the next tick's fill.
            candidates.remove(candidate);
            // Fast media candidates do not report failures that carry a terminal queue code.
            if (!fast || !candidate.control.network.fastMedia
                || QueueAvailabilityPolicy
                    .terminalCode(failure).isEmpty()) {
              result.failed(failure);
            }
            // Replaces the pending tick so the refill waits for this error's retry delay.
            schedule(retryDelay(failure));
          });
        }
      });
    } catch (RejectedExecutionException rejected) {
      // No pool thread was free; the slot is freed, the rejection reported and the tick retried
      // after 350 ms.
      candidates.remove(candidate);
      main.post(() -> {
        if (!closed) {
          result.failed(rejected);
          schedule(350L);
        }
      });
    }
  }

  @Override public void close() {
    // The closed check makes repeat calls, including the one from a winning success, do nothing.
    if (closed) return;
    closed = true;
    main.removeCallbacks(tick);
    for (Candidate candidate : candidates) {
      candidate.control.cancel();
      if (candidate.future != null) candidate.future.cancel(true);
    }
    candidates.clear();
    // purge removes cancelled waiting jobs from the executor queue.
    directPool.purge();
    proxyPool.purge();
  }
}
