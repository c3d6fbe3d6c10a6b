/*
 * Draws a map model into an off-screen RGB_565 bitmap and copies it to the screen, keeping a
 * viewport rectangle in map units that scrolls, flings, zooms around a pinch point and centres on
 * nodes. Touch input goes to a TouchInterpretor, which calls back through the IMapTouch methods
 * here. Those callbacks turn screen pixels into map units by dividing by the scale, find what was
 * hit through the operation controller's collision controller, and then forward to
 * IMapViewOperation or run commands. viewport and lastViewport together decide whether onDraw
 * renders a new frame or reuses the buffer, and invalidate empties lastViewport to force a render.
 * The nested DragManager moves a ghost node or a pending link while a drag runs, and commits the
 * result when the drag ends.
 */
package net.evvonor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import net.evvonor.App;
import net.evvonor.MapRenderer;
import net.evvonor.command.InsertLinkCommand;
import net.evvonor.command.MoveCommand;
import net.evvonor.command.PositionControlPointCommand;
import net.evvonor.command.SelectDockCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.controllers.CollisionController.ScreenObject;
import net.evvonor.controllers.CommandController;
import net.evvonor.controllers.OperationController;
import net.evvonor.layouts.HorizontalLayout;
import net.evvonor.models.ControlPoint;
import net.evvonor.models.DockModel;
import net.evvonor.models.ICollisionModel;
import net.evvonor.models.KeyBindModel;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.NodeState;
import net.evvonor.views.touch.IMapTouch;
import net.evvonor.views.touch.TouchInterpretor;
import net.evvonor.views.touch.TouchState;

public class MapView extends View implements IMapTouch {

	/**
	 * View size in pixels, set only by onSizeChanged for sizes of at least 1x1; it stays 0 before
	 * that, which centreOverNode treats as "not ready".
	 */
	private int vW;
	private int vH;
	/**
	 * Visible region in map units; its width is vW / scale, and getX/getY return its negated
	 * origin.
	 */
	private Rect viewport;
	/**
	 * Screen pixels per map unit; zoom and zoomTo keep it strictly between 0.2 and 1.8, but
	 * setScale does not check.
	 */
	private float scale;
	private OperationController nodeController;
	/**
	 * Trackball step counters; the sign gives the direction and the size counts consecutive steps
	 * that way.
	 */
	private int yCount;
	private int xCount;
	private Paint mPaint;

	/**
	 * Bound to frameBuffer in onSizeChanged; onDraw renders the map here and then copies the
	 * bitmap to the screen canvas.
	 */
	private Canvas canvasBuffer;
	
	private Bitmap frameBuffer;
	
	/**
	 * Map point under the fingers when a pinch begins, and its fraction across the viewport
	 * (zToXR, zToYR), which honeToPoint uses to keep that point fixed while zooming.
	 */
	private float zToPointX;
	private float zToPointY;
	private double zToXR;
	private double zToYR;
	private MapModel mMapModel;
	public DragManager dragManager;
	/**
	 * Written on the calling thread and read by the flinger thread's loop, which exits once it is
	 * true.
	 */
	private boolean flingStop;
	private Handler flingerHandler;
	private Thread flinger;

	/**
	 * Viewport as last rendered or before the last change; onDraw reuses frameBuffer only while it
	 * equals viewport.
	 */
	private Rect lastViewport;

	private IMapViewOperation ops;

	/**
	 * Requested scroll offset in map units before scroll clamps it.
	 */
	int xTemp;

	int yTemp;

	/**
	 * Scroll offset in map units that scroll actually applies, after clamping to mapBounds.
	 */
	int xVal;

	int yVal;

	/**
	 * Created in onTouchDown when a control point is hit, and executed in onEndControlPointDrag.
	 */
	private PositionControlPointCommand positionCommand;

	private ControlPoint controlPointDrag;

	private OnResizeListener onResizeListener;

	/**
	 * Fling speed limit applied to each axis separately in onFling.
	 */
	private final int FLING_MAX_VELOCITY = 1200;

	private TouchInterpretor touchController;
	
	/**
	 * Set by finishUp; after that, centreOverNode no longer moves the viewport.
	 */
	private boolean _finishing = false;

	/**
	 * Taken from the map model on the first scroll call where one exists, and reused on later
	 * calls.
	 */
	private Rect mapBounds = null;
	public HashMap <String, KeyBindModel> mappings;
	
	/**
	 * Shared with the TouchInterpretor; requiresRedraw reads its dragging flags and lock/unlock
	 * write isLocked.
	 */
	private TouchState touchState = new TouchState();
	
	/**
	 * Offset in map units that the last scroll applied; DragManager reads it to move the dragged
	 * item along with the viewport.
	 */
	private static class ScrollVector {
		public int x;
		public int y;	
	}
	private ScrollVector scrollResult;
	
	/**
	 * frameBuffer is not allocated here; it is created in onSizeChanged once the view has a
	 * nonzero size.
	 */
	public MapView(Context context, OperationController nodeController, IMapViewOperation ops) {
		super(context);
		touchController = new TouchInterpretor (touchState, this);
		this.nodeController = nodeController;
		this.ops = ops;
		viewport = new Rect();
		vW = 0;
		vH = 0;
		yCount = 0;
		xCount = 0;
		scale = 1.0f;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFFFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		canvasBuffer = new Canvas();
		
		dragManager = new DragManager(this);
		// A no-argument Handler binds to the Looper of the constructing thread, so the scroll
		// steps posted by the flinger thread run on that thread.
		flingerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				float x = msg.getData().getFloat("x");
				float y = msg.getData().getFloat("y");
				scroll (x, y);
			}
		};
		this.lastViewport = new Rect();
		scrollResult = new ScrollVector();
	}

	/**
	 * Stops any running fling, clamps each velocity to ±1200, then starts a worker that posts
	 * shrinking scroll steps every 12 ms; it does nothing unless App.flinger is set.
	 */
	public void onFling(final float velocityX, final float velocityY) {
		if (App.flinger) {
			if (flinger != null && flinger.isAlive()) {
				flingStop = true;
				// Busy-waits for the old worker to exit, because flingStop is reset to false
				// before the new worker starts and the old one would otherwise keep posting.
				while (flinger.isAlive()) {}
			}

			float vX = velocityX;
			float vY = velocityY;
			if (vX > FLING_MAX_VELOCITY) vX = FLING_MAX_VELOCITY;
			if (vY > FLING_MAX_VELOCITY) vY = FLING_MAX_VELOCITY;
			if (vX < -FLING_MAX_VELOCITY) vX = -FLING_MAX_VELOCITY;
			if (vY < -FLING_MAX_VELOCITY) vY = -FLING_MAX_VELOCITY;
			final float vX_ = vX;
			final float vY_ = vY;
			flinger = new Thread(new Runnable() {
				public void run() {
					// The first step is |v|/56 pixels; for example, a clamped velocity of 1200
					// gives a first step of about 21.4.
					float dX = Math.abs(vX_ / 56f);
					float dY = Math.abs(vY_ / 56f);
					boolean left = true;
					boolean up = true;
					// The direction is kept as flags, so a positive velocity posts positive
					// offsets and a negative one posts negative offsets.
					if (vX_ < 0) left = false;
					if (vY_ < 0) up = false;
					float mX = Math.abs(vX_);
					float mY = Math.abs(vY_);
					Message msg;
					// Each message gets its own Bundle, so a message still waiting in the
					// queue keeps the values it was sent with.
					Bundle data;
					// The loop ends when both step sizes drop below 1 pixel or when flingStop is
					// set.
					while ((dX >= 1 || dY >= 1) && !flingStop) {
						msg = new Message();
						data = new Bundle();
						data.putFloat("x", left?dX:-dX);
						data.putFloat("y", up?dY:-dY);
						msg.setData(data);
						if (flingerHandler != null) {
							flingerHandler.sendMessage(msg);
						} else {
							flingStop = true;
						}
						// Each step shrinks by mX/1000 while mX itself loses 1/18 plus 0.01. For
						// 1200, dX goes from 21.43 to 20.23 and mX from 1200 to about 1133.3.
						dX -= mX / 1000;
						dY -= mY / 1000;
						mX -= (mX / 18) + .01f;
						mY -= (mY / 18) + .01f;
						try {
							Thread.sleep(12);
						} catch (InterruptedException e) {
						}
					}
				}
			});
			// Reset before start, so the new worker's loop runs.
			flingStop = false;
			flinger.start();
		}
	}

	/**
	 * Called at the end of onSizeChanged, only for sizes of at least 1x1 and after the viewport
	 * and buffer are updated.
	 */
	public interface OnResizeListener {
		void onResize(int w, int h, int oldW, int oldH);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	/**
	 * Overrides View.getX/getY with the negated viewport origin, so screen-to-map conversion x -
	 * getX() equals x + viewport.left.
	 */
	public float getX() {
		return -viewport.left;
	}

	public float getY() {
		return -viewport.top;
	}

	public float getScale() {
		return scale;
	}
	
	/**
	 * Applies the scale without a range check, then rescales the viewport about its centre and
	 * pushes the scale to the model style.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		scaleChange(true);
	}

	public Rect getViewport() {
		return viewport;
	}

	/**
	 * Does nothing while the view size, controller, model or a nonzero-width mapBounds is missing,
	 * and it does not retry by itself.
	 */
	public void centreOverNode (NodeModel node) {
		if (node != null) {
			boolean doWait = false;
			if (vW == 0) doWait = true;
			if (nodeController != null) {
				if (nodeController.getMapModel() != null) {
					MapModel mapModel = nodeController.getMapModel();
					if (mapModel.mapBounds != null) {
						if (mapModel.mapBounds.width() == 0) {
							doWait = true;
						}
					} else {
						doWait = true;
					}
				} else
					doWait = true;
			} else 
				doWait = true;
			if (nodeController == null || nodeController.getMapModel() == null)
				doWait = true;
			if (!doWait) {
				if (!_finishing) {
					// Lets the node's dock recompute positions first, so absBounds is current
					// before it is read.
					if (node.dock != null)
						node.dock.setNodePositions(nodeController.getMapModel().linkStorage);
					// vW/2 is integer division before dividing by scale. With vW 800 and scale
					// 0.5, cX is 800; a 200-wide node at left 1000 gives a viewport left of 300,
					// whose centre 300+800 equals the node centre 1100.
					Float cX = vW/2/scale;
					Float cY = vH/2/scale;
					cX =  cX - (node.absBounds.width()/2);
					cY =  cY - (node.absBounds.height()/2);
					viewport.offsetTo(-(int)(-node.absBounds.left + cX), -(int)(-node.absBounds.top + cY));
					this.invalidate();
				}
			}			
		}
	}
	
	/**
	 * x and y are map units; the viewport moves without invalidating.
	 */
	public void centreOverPoint (float x, float y) {
		viewport.offsetTo(Math.round(x - (viewport.width()/2)), Math.round(y - (viewport.height()/2)));
	}
	
	/**
	 * Keeps the viewport origin, resizes it to the new pixel size and then rescales it, allocates
	 * a new frame buffer, and notifies the listener.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w >= 1 && h >= 1) {
			vW = w;
			vH = h;
			// These are pixel sizes for a moment; updateViewportScale below divides them by scale.
			viewport.right = viewport.left + vW;
			viewport.bottom = viewport.top + vH;
			if (lastViewport.width() == 0) {
				lastViewport.set(viewport);
			}
			try {
				// RGB_565 uses 2 bytes per pixel, so 1080x1920 needs about 4.1 MB.
				frameBuffer = Bitmap.createBitmap(vW, vH, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				// On failure, turns off and clears the model caches, runs GC and retries once; a
				// second failure is rethrown with the size. Without a model, frameBuffer keeps its
				// old value.
				if (nodeController != null) {
					if (nodeController.getMapModel() != null) {
						nodeController.getMapModel().style.noCache = true;
						nodeController.getMapModel().clearCaches();
						System.gc();
						System.gc();
						
						try {					
							frameBuffer = Bitmap.createBitmap(vW, vH, Bitmap.Config.RGB_565);
						} catch (OutOfMemoryError ee) {
							throw new OutOfMemoryError ("W:" + vW + ", H:" + vH + ", " + ee.getMessage());
						}
					}
				}
			}
			if (frameBuffer != null)
				canvasBuffer.setBitmap(frameBuffer);
			
			updateViewportScale(false);

			if (onResizeListener != null)
				onResizeListener.onResize(w, h, oldw, oldh);
		}
	}

	/**
	 * offX/offY are the change in viewport size; shifting by that change times the stored fraction
	 * keeps the pinch point still. For a width going from 1000 to 1053 with fraction 0.25, left
	 * moves by -13, so the point stays 250 units in.
	 */
	private void honeToPoint(float mX, float mY, float offX, float offY) {
		viewport.offset((int)-(offX * zToXR), (int)-(offY * zToYR));
	}

	/**
	 * Adds mod to the scale and rounds to hundredths; for example 1.0 + 0.05 gives Math.round(105)
	 * / 100 = 1.05.
	 */
	private float zoomAdjust(float mod) {
		return (float) Math.round((scale * 100f) + (mod * 100f)) / 100f;
	}

	/**
	 * Sets an absolute scale; anything outside the open range (0.2, 1.8) is refused, the scale is
	 * left unchanged, and false is returned.
	 */
	public boolean zoomTo(float newScale, boolean fromCentre) {
		if (newScale > 0.2f && newScale < 1.8f) {
			scale = newScale;
			scaleChange(fromCentre);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as zoomTo, but newScale is a step added to the current scale through zoomAdjust.
	 */
	public boolean zoom(float newScale, boolean fromCentre) {
		newScale = zoomAdjust (newScale);
		if (newScale > 0.2f && newScale < 1.8f) {
			scale = newScale;
			scaleChange(fromCentre);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Recomputes the viewport, then copies the scale into the model style and the collision
	 * controller's finger size.
	 */
	private void scaleChange (boolean fromCentre) {
		updateViewportScale(fromCentre);
		if (nodeController != null) {
			if (nodeController.getMapModel() != null) {
				nodeController.getMapModel().style.scale = scale;
				nodeController.collisionController.scaleFinger(getScale());
			}
		}
	}

	/**
	 * Depends on onPinchBegin having set zToPoint and the ratios. fastScale makes onDraw render
	 * every frame until onPinchEnd clears it.
	 */
	private void pinchZoom(float val, float x, float y) {
		nodeController.getMapModel().style.fastScale = true;
		if (zoom(val, false)) {
			// Inside zoom, updateViewportScale has just saved the old viewport in lastViewport, so
			// this difference is the size change of this step.
			honeToPoint(zToPointX, zToPointY, viewport.width() - lastViewport.width(), viewport.height() - lastViewport.height());
			this.invalidate();
		}
	}

	/**
	 * x and y are screen offsets already divided by scale; adding the viewport origin turns them
	 * into absolute map coordinates.
	 */
	public ICollisionModel detectCollision(float x, float y, Set<ScreenObject> screenObject) {
		float xX = x - getX();
		float yY = y - getY();
		return nodeController.collisionController.detectCollision ((int)xX, (int)yY, viewport, screenObject);
	}

	public NodeModel getNearestNode(float x, float y) {
		float xX = x - getX();
		float yY = y - getY();
		return nodeController.collisionController.getNearestNode((int)xX, (int)yY, viewport);
	}

	
	/**
	 * Keeps the top-left corner and sets the size to pixels/scale. With fromCentre it shifts by
	 * half the size change: going from scale 1 to 2 at vW 800, the width drops from 800 to 400 and
	 * left moves right by 200.
	 */
	private void updateViewportScale(boolean fromCentre) {
		lastViewport.set(viewport);
		viewport.right = Math.round(viewport.left + (vW / scale));
		viewport.bottom = Math.round(viewport.top + (vH / scale));
		if (fromCentre) {
			viewport.offset((lastViewport.width() - viewport.width())/2,
					(lastViewport.height() - viewport.height())/2);
		}
		
	}

	/**
	 * dX and dY are screen pixels; the viewport moves the opposite way by dX/scale, so dX 10 at
	 * scale 0.5 moves the viewport left by 20.
	 */
	public void scroll(float dX, float dY) {
		if (mapBounds == null) {
			if (nodeController == null)
				return;
			if (nodeController.getMapModel() != null)
				mapBounds = nodeController.getMapModel().mapBounds;
		}
		if (mapBounds != null && viewport != null) {
			xVal = (int)-(dX / scale);
			yVal = (int)-(dY / scale);
			xTemp = xVal;
			yTemp = yVal;
			// Clamping applies only while the viewport centre is inside mapBounds; each axis is
			// checked with contains, using 0 for the other coordinate, and is zeroed if that
			// fails.
			if (mapBounds.contains(viewport.centerX(), viewport.centerY())) {
				if (!mapBounds.contains(viewport.centerX() + xVal, 0)) {
					xVal = 0;
				}
				if (!mapBounds.contains(0, viewport.centerY() + yVal)) {
					yVal = 0;
				}
			}
			lastViewport.set(viewport);
			viewport.offset(xVal, yVal);
			// Records the applied offset so scrollScreen can move a dragged item by the same
			// amount.
			scrollResult.x = xVal;
			scrollResult.y = yVal;
			this.invalidate();
		}
	}

	/**
	 * Renders the whole map at scale 1 into a new bitmap and writes it as PNG; errors are printed,
	 * and the stream is flushed and closed either way.
	 */
	public void mapShot(FileOutputStream fOut) {
		Bitmap mShot = null;
		try {
			MapModel mapModel = nodeController.getMapModel();
			Rect mapBounds = nodeController.display.calculateMapBounds (mapModel);
			ArrayList<NodeModel> visible = nodeController.display.getVisible (mapBounds, mapModel.linkStorage);
			ArrayList<LinkModel> links = nodeController.display.getLinks(visible, mapModel.linkStorage);
			mShot = MapRenderer.render(mapModel, visible, links, mapBounds, 1f, Bitmap.Config.RGB_565);
			mShot.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			mShot.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fOut != null)
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		if (fOut != null)
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		// Reapplies the current scale, which writes it back to the model style and collision
		// controller, then forces a redraw.
		this.setScale(this.getScale());
		this.invalidate();
	}
	
	/**
	 * Because invalidate empties lastViewport, the viewport comparison fails after any invalidate
	 * unless the viewport is itself all zero.
	 */
	private boolean requiresRedraw (MapModel mapModel) {
		return mapModel.focusNode != null
			|| viewport.equals(lastViewport) == false
			|| canvasBuffer == null
			|| mapModel.dirty
			|| touchState.isDragging
			|| touchState.isControlPointDragging;
	}
	
	/**
	 * Caches the model on first draw and skips drawing while the model is marked exclusive; when
	 * nothing changed, the previous frame is reused.
	 */
	@Override
	protected void onDraw(Canvas c) {
		if (nodeController != null) {
			if (mMapModel == null) mMapModel = nodeController.getMapModel();
			if (mMapModel != null && !mMapModel.exclusive) {
				
				if (!requiresRedraw (mMapModel)) {
					c.drawBitmap(frameBuffer, 0,0, null);
				} else {
					// Drops caches before rendering when the style reports memory pressure, then
					// clears the flag.
					if (mMapModel.style.memoryPanic) {
						mMapModel.style.noCache = true;
						mMapModel.clearCaches();
						System.gc();
						mMapModel.style.memoryPanic = false;
					}
					
					// Relayouts a changed model before rendering and flags it for a full redraw.
					if (mMapModel.dirty) {
						HorizontalLayout mapLayout = nodeController.getMapLayout();
						mapLayout.validate(mMapModel);
						mMapModel.dirty = false;					
						mMapModel.redraw = true;
						mMapModel.quickRedraw = false;
						nodeController.display.invalidate();
					}
	
					// Centring is deferred to drawing so the view size is known; the focus request
					// is cleared after one attempt.
					if (mMapModel.focusNode != null) {
						centreOverNode(mMapModel.focusNode);
						mMapModel.focusNode = null;
					}
					// Flatten viewport during pinch
					if (mMapModel.style.fastScale) {
						lastViewport.setEmpty();					
					} else {
						// Outside a pinch, records what is about to be drawn so an unchanged
						// viewport can reuse this frame next time.
						lastViewport.set(viewport);
					}
					
					canvasBuffer.drawColor(nodeController.getMapModel().style.bgColour);

					// Only nodes inside the viewport and the links between them are rendered.
					ArrayList<NodeModel> nodes = nodeController.display.getVisible(viewport, mMapModel.linkStorage);
					ArrayList<LinkModel> links = nodeController.display.getLinks(nodes, mMapModel.linkStorage);

					MapRenderer.flatDraw (canvasBuffer, nodes, links, viewport, scale);
	
					c.drawBitmap(frameBuffer, 0,0, null);
				}
			}
		}
	}

	/**
	 * Moves the selection to a neighbour after more than three consecutive trackball steps in one
	 * direction. Reversing direction or switching axis resets the count, so four rightward events
	 * select the right neighbour. The event is always consumed.
	 */
	public boolean onTrackballEvent (MotionEvent event) {
		
		if (nodeController.getMapModel() != null) {
			Float x = event.getX();
			Float y = event.getY();
	
			NodeModel nextNode = null;
			MapModel map = nodeController.getMapModel();
			if (Math.abs(x) > Math.abs(y)) {
				if (map.state.getSelectedNode() != null) {
					yCount = 0;
					if (x > 0) {
						nextNode = map.state.getSelectedNode().getRight(); 
						if (xCount < 0) xCount = 0;
						xCount++;
					} else {				
						nextNode = map.state.getSelectedNode().getLeft(); 
						if (xCount > 0) xCount = 0;          		
						xCount--;
					}
				}
			} else {
				if (map.state.getSelectedNode() != null) {
					xCount = 0;
					if (y > 0) {
						if (yCount < 0) yCount = 0;
						yCount++;
						nextNode = map.state.getSelectedNode().getDown();
					} else {
						if (yCount > 0) yCount = 0;
						yCount--;
						nextNode = map.state.getSelectedNode().getUp();
					}
				}
			}
	
			// A missing neighbour leaves the counter running, so a later event still needs a
			// neighbour to move.
			if (nextNode != null && (Math.abs(yCount) > 3 || Math.abs(xCount) > 3)) {
	        	xCount = 0;
				yCount = 0;
				SelectNodeCommand snc = new SelectNodeCommand(nextNode);
				snc.isRedraw = false;
				snc.isQuickRedraw = true;
				nodeController.getCommandController().execute(snc);
				centreOverNode (nextNode);
				this.invalidate();
			}
		}
		return true;
	}
	
	/**
	 * Stops flinging and drops collaborator references. Afterwards, onDraw draws nothing and
	 * dispatchTouchEvent swallows events.
	 */
	public void finishUp() {
		_finishing = true;
		flingStop = true;
		onResizeListener = null;
		flinger = null;
		flingerHandler = null;
		dragManager = null;
		nodeController = null;
		try {
			if (touchController != null)
				touchController.finishUp();
		} catch (Exception e) {}
		touchController = null;
		touchState = null;
		nodeController = null;
		ops = null;

		System.gc();
	}
	
	//////////////////////////// Ontouch Handling
	///////////////////////////////////////////////    
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (touchController == null) return true;
		return touchController.dispatchTouchEvent(event);
	}	
	
	/**
	 * Clears the touch lock before forwarding the action.
	 */
	public void onLockAction() {
		unlock();
		ops.onLockAction();
	}

	/**
	 * Records the map point under the pinch and its fraction of the viewport. With left 100, width
	 * 1000, x 300 px and scale 0.5, the point is 700 and zToXR is 0.6.
	 */
	@Override
	public void onPinchBegin (float x, float y) {
		nodeController.getMapModel().style.scale = scale;
		zToPointX = -this.getX() + x / nodeController.getMapModel().style.scale;
		zToPointY = -this.getY() + y / nodeController.getMapModel().style.scale;
		zToXR = 1d / (double)viewport.width() * (double)(zToPointX - viewport.left);
		zToYR = 1d / (double)viewport.height() * (double)(zToPointY - viewport.top);			
		touchState.isPinching = true;
	}

	/**
	 * Returns false only when the model exists and nothing relevant was hit. Link mode also
	 * detects links, a control point hit is consumed, and a dock is selected only when the tap is
	 * not a confirmed single tap.
	 */
	@Override
	public boolean onTap (float ox, float oy, boolean confirmedSingleTap ) {
		boolean result = true;
		if (nodeController != null) 
		if (nodeController.getMapModel() != null) {
			 
			float x = ox / nodeController.getMapModel().style.scale;
			float y = oy / nodeController.getMapModel().style.scale;        	
			
			EnumSet<ScreenObject> detect = EnumSet.<ScreenObject>of(ScreenObject.NODE);
			
			if (ops.isLinkMode()) {
				// In link mode Node and Links are detected
				detect = EnumSet.<ScreenObject>of(ScreenObject.LINK);
				detect.add(ScreenObject.NODE);
			}
	
			ICollisionModel model = detectCollision(x, y, detect);
			if (model instanceof NodeModel) {
				ops.selectNode ((NodeModel)model);
			} else if (model instanceof DockModel) {
				if (!confirmedSingleTap)
					ops.selectDock ((DockModel)model);
			} else if (model instanceof LinkModel) {
				ops.selectLink ((LinkModel)model, true);
			} else if (model instanceof ControlPoint) {
				// ignore
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onDoubleTap(float x, float y) {
		// The scaled coordinates go to both the collision test and getNearestNode.
		x /= nodeController.getMapModel().style.scale;
		y /= nodeController.getMapModel().style.scale;	
		
		ICollisionModel model = detectCollision(x, y, EnumSet.<ScreenObject>of(ScreenObject.LINK, ScreenObject.NODE));
		if (model instanceof NodeModel) {
			ops.onDoubleTap ((NodeModel)model, getNearestNode (x, y));
		} else {
			ops.onDoubleTap (null, getNearestNode (x, y));
		}		
	}

	@Override
	public void onDrag(float vX, float vY, float x, float y) {
		dragManager.dragByXY(vX, vY, x, y);
		this.invalidate();
	}

	public void onFling() {
	}

	/**
	 * The fling worker exits at its next loop check.
	 */
	@Override
	public void onFlingerStop() {
		flingStop = true;
	}

	/**
	 * Pinch in raises the scale and pinch out lowers it; at or below 0.7 the step halves, so from
	 * 0.6 one step gives round(62.5)/100 = 0.63.
	 */
	@Override
	public void onPinchIn(float x, float y) {
		float val = 0.05f;
		if (this.getScale() <= .7f) val = .025f; 
		pinchZoom(+val, x, y);
	}

	@Override
	public void onPinchOut(float x, float y) {
		float val = 0.05f;
		if (this.getScale() <= .7f) val = .025f; 
		pinchZoom(-val, x, y);
	}

	/**
	 * Clears fastScale so onDraw records lastViewport again and can reuse frames.
	 */
	@Override
	public void onPinchEnd() {
		nodeController.getMapModel().style.fastScale = false;
		touchState.isPinching = false;
		invalidate();
	}

	@Override
	public void onScroll(float vX, float vY) {
		scroll(vX, vY);
	}

	public void lock() {
		touchState.isLocked = true;
	}

	public void unlock() {
		touchState.isLocked = false;	
	}


	/**
	 * Only nodes are detected here; a press elsewhere does nothing.
	 */
	@Override
	public void onLongPress (float x, float y) {
		//LONG PRESS DETECTION
		x /= nodeController.getMapModel().style.scale;
		y /= nodeController.getMapModel().style.scale;

		ICollisionModel model = detectCollision(x, y, EnumSet.<ScreenObject>of(ScreenObject.NODE));
		if (model instanceof NodeModel) {
			ops.onLongPress ((NodeModel)model);
		} else if (model instanceof DockModel) {

		}
	}


	@Override
	public void onEndDrag() {
		dragManager.endDrag();
	}
	
	/**
	 * Handles two drag modes: a node drag that moves a ghost copy, and a link drag that moves a
	 * pending link. A non-null newLink selects link mode. The view is held weakly, and most
	 * methods skip their work once it is gone.
	 */
	static public class DragManager {
		private WeakReference <MapView> mapView;
		private NodeModel sourceNode;
		public NodeModel fakeNode;
		private LinkModel newLink;
		/**
		 * Edge band width and per-event scroll step in pixels, scaled by screen density.
		 */
		private final float DRAG_SCROLL = App.dpiScale(5);
		private final int DRAG_ZONE = App.dpiScale(50);
		/**
		 * Previous drag positions; reset to 0 at begin and end so the first move is skipped.
		 */
		private float x;
		private float y;
	
		public DragManager(MapView view) {
			this.mapView = new WeakReference <MapView>(view);
		}
	
		public void touchEvent(MotionEvent event) {
	
		}
	
		public void tidyUp() {
	        fakeNode = null;
	        sourceNode = null;
			mapView = null;
		}
	
		public boolean isDragging() {
			return sourceNode != null;
		}
	
		public MapView getMapView() {
			return (mapView.get() != null)?mapView.get():null;
		}
	
		/**
		 * Anchors the link graphic's top-left at the source node's centre so it follows the finger
		 * from there.
		 */
		public void beginDrag(LinkModel newLink) {
			MapView mapView = getMapView();
			App.quickVibrate(mapView.getContext());
			mapView.touchState.isDragging = true;
			this.newLink = newLink;
			this.newLink.graphic.absBounds.left = this.newLink.getSourceNode().absBounds.centerX();
			this.newLink.graphic.absBounds.top = this.newLink.getSourceNode().absBounds.centerY();	
			this.newLink.setState(2);
		}

		/**
		 * Disables drops on the source's own docks, builds a ghost with the source's text, style
		 * and bounds, adds it to the floating nodes, and offsets it 20 units up and left.
		 */
		public void beginDrag(NodeModel sourceNode) {
			MapView mapView = getMapView();
			x=0;y=0;
			if (mapView != null) {
				if (sourceNode != null) {
					mapView.touchState.isDragging = true;
					this.sourceNode = sourceNode;
	
					for (DockModel dock : this.sourceNode.allDocks) {
						dock.acceptDrag(false);
					}
					fakeNode = new NodeModel(
							this.sourceNode.getText(), 
							this.sourceNode.mapStyle, 
							mapView.nodeController.getMapModel());
	
					fakeNode.bounds = new Rect(this.sourceNode.bounds);
					fakeNode.absBounds = new Rect(this.sourceNode.absBounds);
					fakeNode.applyStyle();
					fakeNode.applyBounds(null);
					fakeNode.graphic.resize();
					fakeNode.graphic.invalidate();
					fakeNode.state = NodeState.DRAGGED;
					mapView.nodeController.display.floatingNodes.add(fakeNode);
	
					fakeNode.absBounds.offset(-20, -20);
					newLink = null;
				}
			}
		}
	
		/**
		 * A pending link decides which drag is being finished.
		 */
		public void endDrag() {
			x = 0; y=0;
			if (newLink == null) {
				endNodeDrag();
			} else {
				endLinkDrag();
			}
		}
	
		/**
		 * If a node is highlighted, inserts a new link from the source to it through a command and
		 * selects it. In every case it clears the highlight and removes the temporary link.
		 */
		public void endLinkDrag() {
			MapView mapView = getMapView();
			if (mapView != null) {
				MapModel mapModel = mapView.nodeController.getMapModel();
				NodeModel highlightedNode = mapView.nodeController.getMapModel().state.getHighlightedNode();
				if (highlightedNode != null) {
					LinkModel linkObj = new LinkModel(mapModel);
					linkObj.setSourceID(newLink.getSourceID());
					linkObj.setDestinationID(highlightedNode.getID());
					linkObj.sourcePoint.x = this.newLink.sourcePoint.x;
					linkObj.sourcePoint.y = this.newLink.sourcePoint.y;
					linkObj.destPoint.x = this.newLink.sourcePoint.x;
					linkObj.destPoint.y = this.newLink.sourcePoint.y;
					InsertLinkCommand ilc = new InsertLinkCommand(linkObj);
					mapView.nodeController.getCommandController().execute(ilc);
					mapModel.state.setSelectedLink(linkObj);
				}
				mapView.nodeController.getMapModel().state.setHighlightedNode (null);
				mapModel.linkStorage.removeLink(newLink);
				mapView.invalidate();
				newLink = null;
			}
		}
	
		/**
		 * Re-enables the source docks; if the ghost ended in a dock, moves the source there with
		 * the ghost's bounds. It then removes the ghost, clears the dock selection and marks the
		 * model dirty so the next draw relayouts.
		 */
		public void endNodeDrag() {
			MapView mapView = getMapView();
			if (mapView != null) {
				MapModel mapModel = mapView.nodeController.getMapModel();
				mapView.nodeController.getMapModel().state.setHighlightedNode (null);
				
				OperationController nodeController = mapView.nodeController;
				CommandController command = nodeController.getCommandController();
				
				if (this.sourceNode != null) {
					for (DockModel dock : this.sourceNode.allDocks) {
						dock.acceptDrag(true);
					}

					if (this.fakeNode.dock != null) {
						// Move the Dragged node to the correct Parent
						Rect iRect = new Rect (this.fakeNode.absBounds);
						MoveCommand mnc;
						if (this.fakeNode.dock.layout.absIRect != null) {
							// Moves the target rectangle up by the dock layout's absIRect.top plus
							// one.
							iRect.offset(0, -this.fakeNode.dock.layout.absIRect.top-1);
						}
						mnc = new MoveCommand(this.sourceNode, this.fakeNode.dock.node, iRect, this.fakeNode.dock);
						command.execute(mnc);
						this.sourceNode.graphic.resize();
					}
					
					// Remove the fake 'ghost' node
					mapView.nodeController.orphanNode(this.fakeNode);
					mapView.nodeController.display.floatingNodes.clear();
					if (mapModel.floatingNodes.contains(fakeNode)) mapModel.floatingNodes.remove(fakeNode);
					this.fakeNode = null;
					this.sourceNode = null;
					mapView.invalidate();
				}
				SelectDockCommand sdc = new SelectDockCommand(null);
				command.execute(sdc);
				mapModel.dirty = true;
			}
		}
	
		/**
		 * dX and dY are screen positions and x and y are movement amounts, as the calls below
		 * show. A move is applied only when both stored previous positions are nonzero.
		 */
		public void dragByXY(float dX, float dY, float x, float y) {
			if (this.x != 0 && this.y != 0) {
				if (newLink != null) {
					dragLink(x, y, dX, dY);
				} else {
					dragNode(x, y, dX, dY);
				}
			}
			this.x = dX;
			this.y = dY;
		}
		
		/**
		 * When the finger is within DRAG_ZONE of an edge, scrolls the map by DRAG_SCROLL and
		 * shifts the dragged bounds by the offset actually applied, so the item stays under the
		 * finger.
		 */
		private void scrollScreen (float x, float y, Rect absBounds) {
			
			MapView mapView = getMapView();
			if (mapView != null) {
				if (x < DRAG_ZONE) {
					mapView.scroll(DRAG_SCROLL, 0);
					absBounds.offset(mapView.scrollResult.x, 0);
				}
				if (x > mapView.vW - DRAG_ZONE) {
					mapView.scroll(-DRAG_SCROLL, 0);
					absBounds.offset(mapView.scrollResult.x, 0);
				}
	
				if (y > mapView.vH - DRAG_ZONE) {
					mapView.scroll(0, -DRAG_SCROLL);
					absBounds.offset(0, mapView.scrollResult.y);
				}
				
				if (y < DRAG_ZONE) {
					mapView.scroll(0, DRAG_SCROLL);
					absBounds.offset(0, mapView.scrollResult.y);
				}
			}
		}
	
		/**
		 * Moves the link's free end by the movement divided by scale, and highlights a node whose
		 * dock area it overlaps.
		 */
		public void dragLink(float x, float y, float oX, float oY) {
			MapView mapView = getMapView();
			if (mapView != null) {
				scrollScreen(oX, oY, newLink.graphic.absBounds);
	
				newLink.graphic.absBounds.offset(
						new Float(x / mapView.scale).intValue(),
						new Float(y / mapView.scale).intValue());
	
				NodeModel olNode = mapView.nodeController.collisionController.linkDragDockIntersect(
						newLink.graphic.absBounds.left,
						newLink.graphic.absBounds.top, 
						null, mapView.viewport);
	
				if (olNode != null) {
					mapView.nodeController.getMapModel().state.setHighlightedNode(olNode);
				} else {
					mapView.nodeController.getMapModel().state.setHighlightedNode(null);
				}
	
				newLink.invalidate();
			}
		}
	
		/**
		 * Moves the ghost, detaches it from any dock, then attaches it to the dock under it when
		 * that dock accepts drags, is not the ghost's or the source's own, and is not related to
		 * the source.
		 */
		public void dragNode(float x, float y, float oX, float oY) {
			MapView mapView = getMapView();
			if (mapView != null) {
				scrollScreen(oX, oY, fakeNode.absBounds);
	
				fakeNode.graphic.invalidate();
				fakeNode.absBounds.offset(new Float(x / mapView.scale).intValue(),
						new Float(y / mapView.scale).intValue());
				fakeNode.applyBounds(null);
	
				DockModel olDock = mapView.nodeController.collisionController.nodeDragDockIntersect(fakeNode.absBounds.left, fakeNode.absBounds.top, fakeNode , 
											mapView.viewport);
	
				mapView.nodeController.orphanNode(fakeNode);
				
				if (olDock != null) {
					if (olDock.acceptDrag && (olDock.node != fakeNode) & !sourceNode.allDocks.contains(olDock) & !olDock.related(sourceNode)) {
						mapView.nodeController.appendNodeToDock(olDock, fakeNode, new Rect());
						mapView.nodeController.getMapModel().state.setHighlightedNode(olDock.node);
					}
				} else {
					mapView.nodeController.getMapModel().state.setHighlightedNode(null);
					if (fakeNode.dock != null) {
						mapView.nodeController.orphanNode(fakeNode);
					}
				}
			}
		}
	
	}

	public void clearLock() {
		if (touchState.isLocked)  touchController.clearLock();
	}

	public int getResizedWidth() {
		return vW;
	}
	public int getResizedHeight() {
		return vH;
	}

	/**
	 * A control point hit starts a control point drag and prepares the command with the point
	 * before it moves.
	 */
	@Override
	public void onTouchDown(float x, float y) {
		//Detect Collision with controlPoint
		if (nodeController.getMapModel() != null) {
			ICollisionModel model = detectCollision(x / nodeController.getMapModel().style.scale, y / nodeController.getMapModel().style.scale, EnumSet.<ScreenObject>of(ScreenObject.LINK));
			if (model instanceof ControlPoint) {
				touchState.isControlPointDragging = true;
				controlPointDrag = (ControlPoint) model;
				this.positionCommand = new PositionControlPointCommand(controlPointDrag.link, (ControlPoint)model, null);	
			}
		}
	}

	@Override
	public void onDragControlPoint(float mX, float mY) {
		if (controlPointDrag != null) {
			// Movement is divided by scale to convert pixels to map units.
			controlPointDrag.drag(mX / (getScale()), mY / (getScale()));
		}
		this.invalidate();
	}

	/**
	 * Emptying lastViewport makes the next onDraw render a new frame instead of reusing
	 * frameBuffer.
	 */
	public void invalidate() {
		this.lastViewport.setEmpty();
		super.invalidate();
	}
	
	@Override
	public void onEndControlPointDrag() {
		if (positionCommand != null) {
			// Stores the dragged point as the destination before executing the command.
			positionCommand.setDest(controlPointDrag);
			nodeController.getCommandController().execute(positionCommand);
		}
	}
}
