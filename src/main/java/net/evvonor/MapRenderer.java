/*
 * Draws map nodes, their docks and links onto Android canvases. render allocates a bitmap sized to
 * the visible bounds, lowering the scale until the allocation succeeds, then fills it through
 * flatDraw, which maps map coordinates to bitmap pixels and draws each visible node through
 * drawSingleNode before each link. slowDraw uses the same transform but walks a node tree
 * recursively through drawNode. render changes mapModel.style's scale and noCache fields while
 * drawing, then restores the scale and sets noCache back to false.
 */
package net.evvonor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;

import net.evvonor.models.DockModel;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;

public class MapRenderer {

    public Bitmap fastRenderNode(Canvas canvas, MapModel mapModel,
                                 NodeModel node, Bitmap loadInto, int bgColour,
                                 float scale) {

        canvas.save();
        canvas.scale(scale, scale);

        canvas.translate(-mapModel.mapBounds.left, -mapModel.mapBounds.top);
        node.applyStyle();
        node.applyStyle();

        canvas.restore();

        return loadInto;
    }

    public Bitmap fastRender(Canvas canvas, MapModel mapModel,
                             Bitmap loadInto, int bgColour, float scale) {

        canvas.save();
        canvas.scale(scale, scale);

        // clearing the canvas
        canvas.drawColor(bgColour); // fixme how to crop this draw

        canvas.translate(2 * 300, 2 * 300);


        canvas.restore();

        return loadInto;
    }

    public Bitmap render2(MapModel mapModel, Rect minCanvasBounds,
                          Float minScale, Bitmap.Config bitmapType) {

        return null;
    }

    /**
     * Renders the visible nodes and links into a new bitmap at the given scale.
     */
    public static Bitmap render(MapModel mapModel, ArrayList<NodeModel> visible, ArrayList<LinkModel> links,
                                Rect minCanvasBounds, float minScale, Bitmap.Config bitmapType) {
        Canvas canvas = new Canvas();

        // free as much memory as possible before allocating the bitmap
        mapModel.style.noCache = true;
        mapModel.clearCaches();
        System.gc();
        SystemClock.sleep(50);
        System.gc();
        SystemClock.sleep(50);
        System.gc();
        SystemClock.sleep(50);
        System.gc();
        SystemClock.sleep(50);
        System.gc();

        Bitmap bitmap = null;
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        // Saved so the model's own scale can be put back after drawing.
        float restoreScale = mapModel.style.scale;

        while (bitmap == null) {
            // Drawing uses style.scale, so the model's scale follows each reduced attempt.
            mapModel.style.scale = minScale;
            System.gc();
            try {
                // The bitmap gets a 0.02 scale margin. Example: bounds of 1000 by 600 at minScale
                // 0.5 give a 520 by 312 pixel bitmap; each OutOfMemoryError lowers minScale by 0.1
                // and tries again.
                bitmap = Bitmap.createBitmap(new Float(minCanvasBounds.width()
                                * (minScale +.02f)).intValue(), new Float(minCanvasBounds.height()
                                * (minScale +.02f)).intValue(), config);
            } catch (OutOfMemoryError e) {
                if (bitmap != null) try {
                    bitmap.recycle();
                } catch (Exception ex) {
                }
                bitmap = null;
                System.gc();
                // retry with a smaller scale
                minScale -= 0.1f;
            }
        }
        if (bitmap != null) {

            canvas.setBitmap(bitmap);

            // The bitmap here is RGB_565, so the background colour is painted in before anything
            // is drawn.
            if (config != Bitmap.Config.ARGB_8888) {
                canvas.drawColor(mapModel.style.bgColour);
            }

            // style.scale now equals the minScale of the attempt that succeeded, so drawing
            // matches the bitmap size.
            flatDraw(canvas, visible, links, minCanvasBounds, mapModel.style.scale);
        }

        mapModel.style.noCache = false;
        // Points the canvas away from the returned bitmap so the local canvas no longer draws into
        // it.
        canvas.setBitmap(App.getSafeCanvasBitmap());
        mapModel.style.scale = restoreScale;
        mapModel.clearCaches();

        return bitmap;
    }

    /**
     * Draws the node, then for each dock that is present, has joins and is not collapsed, draws
     * each joined node's connecting graphic and recurses into that node, and finally draws the
     * dock's own graphic.
     */
    public static void drawNode(Canvas canvas, NodeModel node,
                                MapModel mapModel, Rect minCanvasBounds) {
        node.graphic.draw(canvas);
        for (DockModel dock : node.allDocks) {
            if (dock == null || dock.joins == null || dock.collapsed) continue;
            for (NodeModel sNode : dock.joins.keySet()) {
                dock.joins.get(sNode).graphic.draw(canvas);
                drawNode(canvas, sNode, mapModel, minCanvasBounds);
            }
            dock.graphic.draw(canvas);
        }
    }

    /**
     * Draws one node without recursion: join graphics only for docks that are not collapsed, every
     * present dock's graphic, and the node last so it sits above its docks and joins.
     */
    public static void drawSingleNode(Canvas canvas, NodeModel node) {
        for (DockModel dock : node.allDocks) {
            if (dock == null || dock.joins == null) continue;
            if (!dock.collapsed) {
                for (NodeModel sNode : dock.joins.keySet()) {
                    dock.joins.get(sNode).graphic.draw(canvas);
                }
            }
            dock.graphic.draw(canvas);
        }
        node.graphic.draw(canvas);
    }

    public static void flatDraw(Canvas canvas, ArrayList<NodeModel> visible, ArrayList<LinkModel> links,
                                Rect minCanvasBounds, float scale) {
        canvas.save();

        canvas.scale(scale, scale);

        // Scaling before translating makes the shift count in map units. Example: with scale 0.5
        // the point (left, top) lands at (0, 0) and a point 200 units right of left lands at x =
        // 100.
        canvas.translate(-minCanvasBounds.left, -minCanvasBounds.top);

        for (NodeModel node : visible) {
            MapRenderer.drawSingleNode(canvas, node);
        }

        // Links are drawn after all nodes, so they appear above them; in edit mode both end points
        // are drawn too.
        for (LinkModel link : links) {
            link.graphic.draw(canvas);

            if (link.editMode) {
                link.sourcePoint.graphic.draw(canvas);
                link.destPoint.graphic.draw(canvas);
            }
        }

        canvas.restore();
    }

    public static void slowDraw(Canvas canvas, NodeModel node,
                                MapModel mapModel, ArrayList<Rect> visible, Rect minCanvasBounds, float scale) {
        // The saved count lets restoreToCount undo the scale and translation even after the
        // recursive drawing.
        int state = canvas.save();


        canvas.scale(scale, scale);

        canvas.translate(-minCanvasBounds.left, -minCanvasBounds.top);

        // render the node tree recursively
        drawNode(canvas, node, mapModel, minCanvasBounds);

        canvas.restoreToCount(state);
    }
}
