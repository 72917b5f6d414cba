/*
 * Draws one of a fixed set of named line icons in a custom view, choosing the shapes in onDraw by
 * the name given at construction. Each draw centres a square of the view's shorter side and scales
 * the canvas to it. It then resets the shared paint's stroke settings and builds the icon from
 * circles, arcs, Bézier paths and the line and trace helpers. Those helpers all draw with the one
 * Paint and reuse the one Path. Only color() changes state after construction, and it repaints;
 * any unlisted name falls back to a default shape.
 */
package com.norrito.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class Icons extends View {
    /**
     * The filled flag is read only by the heart icon, which then fills as well as strokes.
     */
    private final String name; private final boolean filled;
    /**
     * These are reused on every draw, so onDraw allocates nothing; the path and arc are rebuilt by
     * each branch before use.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private final RectF arc = new RectF();
    /**
     * The view is hidden from accessibility services.
     */
    Icons(Context context, String name, int color, boolean filled) { super(context); this.name = name; this.filled = filled; pen.setColor(color); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    /**
     * invalidate() is needed because the paint is read only during onDraw.
     */
    void color(int color) { pen.setColor(color); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        // For a 200x100 view, size is 100, the canvas shifts 50 right and 0 down, and scale is
        // about 4.17. The save() pairs with restore() after the switch.
        super.onDraw(canvas); float size = Math.min(getWidth(), getHeight()); canvas.save(); canvas.translate((getWidth()-size)/2f, (getHeight()-size)/2f); float scale = size/24f; canvas.scale(scale, scale);
        // Stroke width is in grid units, so the canvas scale multiplies it: a 48px view gives
        // 1.85*2 = 3.7px, a 240px view gives 1.5*10 = 15px. The style is reset here because the
        // heart branch can leave it at FILL_AND_STROKE.
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(size>100 ? 1.5f : 1.85f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND); path.rewind();
        // Icons are drawn on a 24x24 grid, scaled to the view's shorter side.
        switch (name) {
            case "timer" -> { canvas.drawCircle(12,13,8,pen); line(canvas,12,13,12,8.5f); line(canvas,9.5f,2,14.5f,2); line(canvas,18,6,20,4); }
            case "check" -> trace(canvas,5,12,10,17,19,7);
            case "heart" -> { path.moveTo(12,20); path.cubicTo(9,17,2,13,3,8); path.cubicTo(4,3,9,3,12,7); path.cubicTo(15,3,20,3,21,8); path.cubicTo(22,13,15,17,12,20); if(filled) pen.setStyle(Paint.Style.FILL_AND_STROKE); canvas.drawPath(path,pen);}
            case "flame" -> { path.moveTo(12,2); path.cubicTo(12,7,21,9,20,15); path.cubicTo(20,20,16,22,12,22); path.cubicTo(6,22,4,18,4,14); path.cubicTo(4,11,6,9,8,8); path.cubicTo(7,13,12,14,12,10); path.cubicTo(12,7,9,5,12,2); canvas.drawPath(path,pen);}
            case "shuffle" -> { trace(canvas,4,6,7,6,17,18,21,18,18,15); line(canvas,21,18,18,21); trace(canvas,4,18,7,18,10,14); trace(canvas,14,9,17,6,21,6,18,3); line(canvas,21,6,18,9);}
            case "chevron" -> trace(canvas,9,5,16,12,9,19);
            case "calendar" -> { canvas.drawRoundRect(4,5,20,21,3,3,pen); line(canvas,4,10,20,10); line(canvas,8,3,8,7); line(canvas,16,3,16,7); line(canvas,8,14,10,14); line(canvas,14,14,16,14); line(canvas,8,17,10,17);}
            // Both names share the horizontal bar; only plus adds the vertical one.
            case "plus", "minus" -> { line(canvas,5,12,19,12); if ("plus".equals(name)) line(canvas,12,5,12,19);}
            case "back" -> { line(canvas,20,12,4,12); trace(canvas,11,5,4,12,11,19);}
            case "next" -> { line(canvas,4,12,20,12); trace(canvas,13,5,20,12,13,19);}
            case "clock" -> { canvas.drawCircle(12,13,8,pen); line(canvas,12,13,12,8.5f); line(canvas,12,13,15,14.5f);}
            case "camera" -> { trace(canvas,3,7,7,7,9,4,15,4,17,7,21,7,21,20,3,20,3,7); canvas.drawCircle(12,13,3.5f,pen);}
            case "egg" -> { path.moveTo(12,3); path.cubicTo(8,3,5,10,5,15); path.cubicTo(5,23,19,23,19,15); path.cubicTo(19,10,16,3,12,3); canvas.drawPath(path,pen);}
            case "comment" -> { path.moveTo(5,18); path.lineTo(3,21); path.lineTo(3,8); path.quadTo(3,4,7,4); path.lineTo(17,4); path.quadTo(21,4,21,8); path.lineTo(21,14); path.quadTo(21,18,17,18); path.close(); canvas.drawPath(path,pen); line(canvas,8,9,16,9); line(canvas,8,13,14,13);}
            // Android arc angles run clockwise from three o'clock, so this draws 305 of 360
            // degrees, leaving a gap for the arrowhead traced after it.
            case "refresh" -> { arc.set(4,4,20,20); canvas.drawArc(arc,215,305,false,pen); trace(canvas,4,3,4,8,9,8);}
            case "carrot" -> { path.moveTo(13,6); path.cubicTo(7,6,3,16,3,21); path.cubicTo(9,20,16,16,18,12); path.cubicTo(20,8,17,6,13,6); canvas.drawPath(path,pen); trace(canvas,16,6,16,2,19,4,22,3,21,7,18,8); line(canvas,8,12,10,14); line(canvas,12,9,14,11);}
            case "cooking-pot" -> { canvas.drawRoundRect(5,9,19,20,3,3,pen); line(canvas,2,11,5,11); line(canvas,19,11,22,11); line(canvas,4,7,20,7); arc.set(9,4,15,9); canvas.drawArc(arc,180,180,false,pen);}
            case "external" -> { trace(canvas,7,6,18,6,18,17); line(canvas,18,6,5,19);}
            case "checked" -> { canvas.drawCircle(12,12,9,pen); trace(canvas,8,12,11,15,16,9);}
            case "user" -> { canvas.drawCircle(12,7.5f,3.5f,pen); arc.set(5,12,19,24); canvas.drawArc(arc,190,160,false,pen);}
            case "party" -> { trace(canvas,5,10,2,22,14,18,5,10); line(canvas,8,16,12,19); trace(canvas,12,13,14,9,18,9,20,6); line(canvas,16,15,21,15); line(canvas,11,4,11,8); canvas.drawCircle(16,4,.7f,pen); canvas.drawCircle(20,19,.7f,pen);}
            case "search" -> { canvas.drawCircle(10.5f,10.5f,6,pen); line(canvas,15,15,20,20);}
            // Both names draw the same eight-point star outline; only "sparkles" adds two small
            // crosses.
            case "sparkles", "sparkle" -> { trace(canvas,10,4,12,9,17,11,12,13,10,18,8,13,3,11,8,9,10,4); if ("sparkles".equals(name)) { line(canvas,19,3,19,7); line(canvas,17,5,21,5); line(canvas,19,16,19,22); line(canvas,16,19,22,19);} }
            // Covers any name not listed above. reset() before each wave clears the outline
            // already drawn, so each wave is a separate path.
            default -> { path.moveTo(3,12); path.lineTo(21,12); path.cubicTo(20,18,17,21,12,21); path.cubicTo(7,21,4,18,3,12); canvas.drawPath(path,pen); for (int x:new int[]{7,12,17}) { path.reset(); path.moveTo(x,9); path.cubicTo(x-2,6,x+2,6,x,3); canvas.drawPath(path,pen);} }
        }
        canvas.restore();
    }
    private void line(Canvas c,float x1,float y1,float x2,float y2){ c.drawLine(x1,y1,x2,y2,pen); }
    /**
     * Takes x,y pairs as a polyline. It needs an even count of at least two values, since an odd
     * count reads past the array. It rewinds the shared path, so it must not be called while a
     * branch's own path is still unfinished.
     */
    private void trace(Canvas c,float... p){ path.rewind(); path.moveTo(p[0],p[1]); for(int i=2;i<p.length;i+=2) path.lineTo(p[i],p[i+1]); c.drawPath(path,pen); }
}
