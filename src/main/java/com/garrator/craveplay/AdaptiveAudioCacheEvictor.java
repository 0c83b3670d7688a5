/*
 * Keeps a Media3 cache within a budget based on free space, evicting the least recently touched
 * spans first and skipping spans whose keys are currently protected. Cache callbacks keep the
 * time-ordered span set and the byte total in step with the cache. Trimming runs before each file
 * is written, counting its expected length, and again after each span is added.
 */
package com.garrator.craveplay;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class AdaptiveAudioCacheEvictor implements CacheEvictor {
  private final LongSupplier freeBytes;
  private final Supplier<Set<String>> protectedKeys;
  /**
   * Spans with the same timestamp fall back to the span's own order, so the set never merges two
   * distinct spans into one entry.
   */
  private final TreeSet<CacheSpan> spans =
      new TreeSet<>((a, b) -> {
        int time = Long.compare(a.lastTouchTimestamp, b.lastTouchTimestamp);
        return time != 0 ? time : a.compareTo(b);
      });
  private long bytes;

  AdaptiveAudioCacheEvictor(LongSupplier freeBytes, Supplier<Set<String>> protectedKeys) {
    this.freeBytes = freeBytes;
    this.protectedKeys = protectedKeys;
  }

  @Override public boolean requiresCacheSpanTouches() { return true; }
  @Override public void onCacheInitialized() {}

  @Override
  public void onStartFile(Cache cache, String key, long position, long maximumLength) {
    trim(cache, Math.max(0L, maximumLength));
  }

  @Override
  public void onSpanAdded(Cache cache, CacheSpan span) {
    if (spans.add(span)) bytes += span.length;
    trim(cache, 0L);
  }

  @Override
  public void onSpanRemoved(Cache cache, CacheSpan span) {
    if (spans.remove(span)) bytes -= span.length;
  }

  @Override
  public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
    // A touch changes the timestamp, so the span is removed and re-added under its new position.
    if (spans.remove(oldSpan)) bytes -= oldSpan.length;
    if (spans.add(newSpan)) bytes += newSpan.length;
  }

  void trim(Cache cache, long incoming) {
    long limit = budget();
    if (bytes + incoming <= limit) return;
    Set<String> protectedNow = protectedKeys.get();
    // Iterates over a copy because removeSpan reports back through onSpanRemoved, which shrinks
    // the set and bytes. If only protected spans remain, the cache stays over budget.
    for (CacheSpan span : new ArrayList<>(spans)) {
      if (bytes + incoming <= limit) break;
      if (!protectedNow.contains(span.key)) cache.removeSpan(span);
    }
  }

  long budget() {
    return budget(freeBytes.getAsLong(), bytes);
  }

  // A tenth of free plus cached space, clamped to 32 MiB..1 GiB, while keeping 256 MiB free.
  static long budget(long available, long currentCache) {
    long free = Math.max(0L, available);
    long current = Math.max(0L, currentCache);
    long total = free + current;
    long safe = total > StreamAudioCache.RESERVE_BYTES ? total - StreamAudioCache.RESERVE_BYTES : 0L;
    return Math.min(safe, Math.max(32L * 1024L * 1024L, Math.min(StreamAudioCache.MAX_BYTES, total / 10L)));
  }
}
