/*
 * Builds a shareable lyrics image in two stages: plan picks the largest bold font size that lets
 * the chosen rows, a title and artist header and a footer fit a card 1080 units wide and at most
 * 1920 tall, and render draws that Plan onto a bitmap. Snapshot supplies the flattened rows and
 * the track fields both stages read. All positions are worked out in 1080-unit coordinates, and
 * render scales the canvas so the same Plan can be drawn at 720 or 540 pixels wide. The text
 * colour is chosen from the background's luminance.
 */
package com.garrator.craveplay;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

final class LyricShareCard {

    static final int WIDTH = 1080;
    static final int MAX_HEIGHT = 1920;
    /**
     * Outer margin for the cover, the lyrics' left edge and the brand row; the text widths below
     * subtract it too, so title and lyrics both end 72 units from the right edge.
     */
    static final int PAD = 72;

    /**
     * Immutable copy of a track and its lyrics taken when sharing starts; selection indexes point
     * into lines here, not into LyricsDocument lines.
     */
    static final class Snapshot {

        final String id;
        final String title;
        final String artist;
        final File artwork;
        final int color;
        final List<String> lines;

        Snapshot(JSONObject track, LyricsDocument lyrics, File artwork, int background) {
            id = track.optString("id");
            title = track.optString("title");
            artist = track.optString("artist");
            this.artwork = artwork;
            color = background;
            List<String> out = new ArrayList<>();
            // Blank rows are dropped, so indexes count only non-empty rows: a document line
            // "a\n\nb" gives two share lines.
            for (LyricsDocument.Line line : lyrics.lines) {
                // a line can already hold several rows separated by a
                // newline, every row becomes its own share line
                for (String part : line.text.split("\\n")) {
                    String text = part.trim();
                    if (!text.isEmpty()) {
                        out.add(text);
                    }
                }
            }
            lines = Collections.unmodifiableList(out);
        }

        String selected(Collection<Integer> indexes) {
            StringBuilder out = new StringBuilder();
            for (int index : new TreeSet<>(indexes)) {
                if (index < 0 || index >= lines.size()) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(lines.get(index));
            }
            return out.toString();
        }

    }

    /**
     * Everything render needs, measured once by plan: the card height in 1080-unit pixels, the
     * text colour, the chosen font size, the top of the lyrics block and the three prebuilt
     * layouts.
     */
    static final class Plan {

        final Snapshot snapshot;
        final String text;
        final int height;
        final int foreground;
        final float fontSize;
        final float lyricsTop;
        final StaticLayout title;
        final StaticLayout artist;
        final StaticLayout lyrics;

        Plan(Snapshot snapshot, String text, int height, int foreground,
                     float fontSize, float lyricsTop, StaticLayout title,
                     StaticLayout artist, StaticLayout lyrics) {
            this.snapshot = snapshot;
            this.text = text;
            this.height = height;
            this.foreground = foreground;
            this.fontSize = fontSize;
            this.lyricsTop = lyricsTop;
            this.title = title;
            this.artist = artist;
            this.lyrics = lyrics;
        }

    }

    static TextPaint paint(float size, int color, boolean bold) {
        TextPaint out = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        out.setColor(color);
        out.setTextSize(size);
        out.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD
            : Typeface.NORMAL));
        return out;
    }

    /**
     * A maxLines of 0 or less leaves the text unlimited, and a positive value truncates with an
     * end ellipsis. Each line gets 5 extra units of spacing, and FIRSTSTRONG_LTR lets
     * right-to-left lyrics take their own direction.
     */
    static StaticLayout layout(String text, TextPaint paint, int width,
                                       int maxLines) {
        StaticLayout.Builder builder = StaticLayout.Builder
            .obtain(text, 0, text.length(), paint, width)
            .setIncludePad(false)
            .setLineSpacing(5f, 1f)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR);
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }
        if (maxLines > 0) {
            builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        }
        return builder.build();
    }

    /**
     * Returns null when nothing is selected, the text exceeds 12000 characters, title plus artist
     * exceed 4000, or even 38 px text makes the card taller than MAX_HEIGHT.
     */
    static Plan plan(Snapshot snapshot, Collection<Integer> indexes) {
        String text = snapshot.selected(indexes);
        if (text.isEmpty() || text.length() > 12000
            || snapshot.title.length() + snapshot.artist.length() > 4000) {
            return null;
        }
        // Backgrounds above 0.16 luminance get near-black text, and darker ones get white.
        int foreground = Color.luminance(snapshot.color) > 0.16
            ? 0xff101010 : Color.WHITE;

        // Title and artist wrap within 808 units, from x = 200 beside the cover to the right
        // margin.
        StaticLayout title = layout(snapshot.title, paint(34, foreground, true),
            WIDTH - 272, 0);
        StaticLayout artist = layout(snapshot.artist, paint(27, foreground, false),
            WIDTH - 272, 0);
        // The header is at least the 100-unit cover tall, plus 148: the 72-unit top margin and a
        // 76-unit gap before the lyrics.
        float header = Math.max(100, title.getHeight() + 12
            + artist.getHeight()) + 148;
        float footer = 190;
        // Shrinks the font 2 px per step from 96 down to 38 and re-lays the lyrics out at each
        // size, returning at the first size that fits.
        for (int size = 96; size >= 38; size -= 2) {
            StaticLayout body = layout(text, paint(size, foreground, true),
                WIDTH - 144, 0);
            // A card is never shorter than it is wide: a 248 header, 300 of lyrics and the 190
            // footer sum to 738, which is raised to 1080.
            int height = Math.max(WIDTH, (int) Math.ceil(header + body.getHeight()
                + footer));
            if (height <= MAX_HEIGHT) {
                // There is spare room only when the square minimum applied; in the example above
                // extra = 1080 - 738 = 342, so the lyrics start at 248 + 342 × 0.35 ≈ 367.7.
                float extra = Math.max(0f, height - footer - header - body.getHeight());
                // lyrics take a third of the spare room above them
                return new Plan(snapshot, text, height, foreground, size,
                    header + extra * .35f, title, artist, body);
            }
        }
        return null;
    }

    /**
     * Draws 1080 wide, or 720 on low-RAM devices, and retries once at 540 if that first attempt
     * runs out of memory; an OutOfMemoryError at 540 reaches the caller.
     */
    static Bitmap render(Context context, Plan plan) {
        boolean low = ((ActivityManager) context.getSystemService(
            Context.ACTIVITY_SERVICE)).isLowRamDevice();
        int width = low ? 720 : WIDTH;
        try {
            return render(plan, width);
        } catch (OutOfMemoryError ignored) {
            return render(plan, 540);
        }
    }

    private static Bitmap render(Plan plan, int width) {
        // Keeps the plan's aspect ratio, so a 1500-tall plan drawn 720 wide becomes 1000 pixels
        // tall; the canvas scale below lets all drawing stay in plan units.
        int height = Math.round(plan.height * width / (float) WIDTH);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap art = null;
        try {
            Canvas canvas = new Canvas(out);
            float scale = width / (float) WIDTH;
            canvas.scale(scale, scale);
            canvas.drawColor(plan.snapshot.color);
            Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            artPaint.setColor(plan.foreground);
            artPaint.setAlpha(30);
            // A faint rounded square marks the cover slot, and artwork, when present, is clipped
            // to the same shape on top of it.
            RectF cover = new RectF(PAD, PAD, PAD + 100f, PAD + 100f);
            canvas.drawRoundRect(cover, 12, 12, artPaint);
            if (plan.snapshot.artwork != null && plan.snapshot.artwork.isFile()) {
                art = PlayerSheet.artwork(plan.snapshot.artwork, 120);
            }
            if (art != null) {
                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(cover, 12, 12, Path.Direction.CW);
                canvas.clipPath(clip);
                // Crops the artwork's centred square into the cover, so a 120×90 image uses source
                // rect (15, 0, 105, 90).
                int side = Math.min(art.getWidth(), art.getHeight());
                canvas.drawBitmap(art, new Rect((art.getWidth() - side) / 2,
                    (art.getHeight() - side) / 2, (art.getWidth() + side) / 2,
                    (art.getHeight() + side) / 2), cover, null);
                canvas.restore();
            } else {
                canvas.drawText("\u266a", PAD + 20f, PAD + 77f,
                    paint(68, plan.foreground, true));
            }
            canvas.save();
            canvas.translate(200, PAD);
            plan.title.draw(canvas);
            canvas.translate(0, plan.title.getHeight() + 12);
            plan.artist.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.translate(PAD, plan.lyricsTop);
            plan.lyrics.draw(canvas);
            canvas.restore();
            // The brand row sits 52 units above the bottom margin, inside the 190-unit footer plan
            // reserved.
            drawBrand(canvas, PAD, plan.height - PAD - 52, plan.foreground,
                plan.snapshot.color);
            return out;
        } catch (RuntimeException | Error error) {
            out.recycle();
            throw error;
        } finally {
            if (art != null) {
                art.recycle();
            }
        }
    }

    /**
     * Draws a 24-unit icon at double scale, a filled circle in the text colour with three curves
     * stroked in the background colour, then the wordmark 64 units to the right. The wordmark is
     * drawn after restore, so its position and 45-unit size are not doubled.
     */
    static void drawBrand(Canvas canvas, float x, float y, int foreground,
                          int background) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(2f, 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(foreground);
        canvas.drawCircle(12, 12, 12, paint);
        paint.setColor(background);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        path.moveTo(5f, 8f);
        path.cubicTo(9f, 6.7f, 15f, 7f, 19f, 9f);
        path.moveTo(6f, 11.6f);
        path.cubicTo(10f, 10.6f, 14.4f, 11f, 17.8f, 12.8f);
        path.moveTo(7f, 15f);
        path.cubicTo(10.4f, 14.3f, 13.8f, 14.7f, 16.4f, 16f);
        canvas.drawPath(path, paint);
        canvas.restore();
        canvas.drawText("Spotify", x + 64, y + 41,
            paint(45, foreground, true));
    }

}
