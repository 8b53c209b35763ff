/*
 * Custom view that draws the map bitmap scaled and scrolled, then street and building labels, a
 * target pin and a rotated person marker, all placed in map-bitmap pixels. Its state is a scale
 * plus offsetX and offsetY, the screen-pixel position of the view's top-left corner on the scaled
 * map, so a map point p appears at p * scale - offset. One-finger drags change the offsets, other
 * gestures go to the scale and gesture detectors, and offset changes pass through clampOffsets.
 * Latitude and longitude become map pixels through a linear transform set by initTransform.
 */
package com.lanvonia.nihmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

public class MapView extends View implements View.OnTouchListener {
	
	/**
	 * Pixel size of the decoded map bitmap, read once in the constructor and used by clamping,
	 * fitting and isPersonOnMap.
	 */
	private int mapHeight;
	private int mapWidth;
	private Bitmap mapBitmap;
	private Bitmap pinBitmap;
	private Bitmap personBitmap;
	private Matrix drawMatrix;
	private Matrix personMatrix;
	
    // Anchor point of the pin bitmap
    private int pinAnchorX;
    private int pinAnchorY;
    
    // Anchor point of the person bitmap
    private int personAnchorX;
    private int personAnchorY;

    private int targetX;
    private int targetY;
    private boolean showTarget;
    
    private int personX;
    private int personY;
    private boolean showPerson;
    
    // Transform matrix coefficients
    private double xCoefLat;
    private double xCoefLng;
    private double xOffset;
    
    private double yCoefLat;
    private double yCoefLng;
    private double yOffset;
    
    // Scale and base matrix
    private Matrix baseMatrix;
    /**
     * Screen-pixel offset of the view's top-left corner within the map scaled by scale.
     */
    float offsetX;
    float offsetY;
    float scale;
    
    // View size
    private int viewWidth;
    private int viewHeight;
    // Last touch position
    private float lastTouchX;
    private float lastTouchY;

    /**
     * With this constructor, as with the three-argument one, no bitmaps are loaded: mapBitmap
     * stays null and onDraw draws nothing.
     */
    public MapView(Context context) {
        super(context);
    }
	
    /**
     * Used when the view is inflated from a layout. An asset that can't be opened throws
     * IOException out of the constructor.
     */
    public MapView(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
		// Load map bitmap and preallocate matrices
        AssetManager am = context.getAssets();
        mapBitmap = null;
        InputStream is = am.open("map_new_white_no_alpha.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the asset's own pixel size without density scaling, so the coordinates given
        // in MapActivity line up with bitmap pixels.
        options.inScaled = false;
        mapBitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        
        mapHeight = mapBitmap.getHeight();
        mapWidth = mapBitmap.getWidth();
        
        offsetX = 0;
        offsetY = 0;
        scale = 1.0f;
        
        baseMatrix = new Matrix();
        baseMatrix.reset();

        drawMatrix = new Matrix();

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(true);

        // Prepare the pin bitmap itself
		pinBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin, null);

        // The anchor is a fraction of the pin bitmap size, so a 64 x 64 pin is anchored at (37,
        // 59); that pixel is drawn on the target point.
        pinAnchorX = Math.round(37f / 64f * pinBitmap.getWidth());
        pinAnchorY = Math.round(59f / 64f * pinBitmap.getHeight());
    
		showTarget = false;
    	targetX = 0;
    	targetY = 0;
    	
		// Prepare user location bitmap: person
		personBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.person, null);
		personMatrix = new Matrix();
		personMatrix.reset();

		// Anchor is center, height is 0.9 * full height
        personAnchorX = Math.round(0.5f * personBitmap.getWidth());
        // The anchor is also the rotation pivot; for a 40-pixel-tall bitmap it falls on row 36.
        personAnchorY = Math.round(0.9f * personBitmap.getHeight());
        
		showPerson = false;
    	personX = 0;
    	personY = 0;
 
    	// Add touch listeners
        setOnTouchListener(this);
    	
        // Create a scale detector also
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        // Create a gesture detector for tapping guesture
        gestureDetector = new GestureDetector(context, new GestureListener(this));
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private Paint paint = new Paint();
    /**
     * Draws in a fixed order: map, street labels, building labels, pin, and the person last,
     * because the canvas translate for the person would shift anything drawn after it.
     */
    protected void onDraw(Canvas canvas) {
        if (mapBitmap != null) {
    		// Draw background: map bitmap with paint
            drawMatrix.set(baseMatrix);
            // baseMatrix scales by scale. Pre-translating by -offset / scale places a map point p
            // at scale * p - offset, the same formula used for the pin and the person.
            drawMatrix.preTranslate(-offsetX / scale, -offsetY / scale);
            canvas.drawBitmap(mapBitmap, drawMatrix, paint);

			// Draw street and building labels (text)
            streetLabels.draw(canvas, offsetX, offsetY, scale);
            buildingLabels.draw(canvas, offsetX, offsetY, scale);
	        
	    	// Draw target pin
	        if (showTarget) {
	            // For example, target (1000, 500) at scale 0.5 with offsets (100, 50) puts the pin
	            // anchor at screen position (400, 200).
	            canvas.drawBitmap(pinBitmap,
		    		scale * targetX - offsetX - pinAnchorX,
		    		scale * targetY - offsetY - pinAnchorY,
		    		null);
	        }

    		// The translate puts the bitmap's top-left at the person's screen position minus the
    		// anchor, and personMatrix then rotates about the anchor, so the marker turns in
    		// place.
    		if (showPerson) {
    			// Translate to person location.
				canvas.translate(personX * scale - offsetX - personAnchorX, personY * scale - offsetY - personAnchorY);
	    		// Draw person rotated by user direction
			    canvas.drawBitmap(personBitmap, personMatrix, null);
    		}
        }
    }
    
    /**
     * When only the height changes, keeps the map point at the bottom edge of the view fixed.
     * Growing from 1000 to 1100 pixels gives deltaH 100 and lowers offsetY by 100.
     */
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
        	// initialize view size on first layout
    		if (viewWidth == 0) {
    			// A viewWidth of 0 means no size has been seen yet, so the first sized layout
    			// records the size and centers the map.
    			viewWidth = getWidth();
    			viewHeight = getHeight();
    			centerOnMap();
    		} else {
    			int newViewHeight = getHeight();
    			int deltaH = newViewHeight - viewHeight;
    			offsetY -= deltaH;
    			// lastTouchY is shifted too, so a drag in progress does not jump by deltaH.
    			lastTouchY -= deltaH;
            	viewHeight = newViewHeight;
            	clampOffsets();
    		}
        }
    }

    private boolean multiTouch = false;
    private final long tapDurationMs = 80;
    Timer timer;
    float pivotX;
    float pivotY;
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int touchCount = event.getPointerCount();
        if (touchCount > 1) {
        	multiTouch = true;
        	// -100 marks the last position as invalid. Moves are ignored until the next
        	// ACTION_DOWN records a real position, so lifting one finger after a pinch does not
        	// jump the map.
        	lastTouchX = lastTouchY = -100;
        } else {
        	multiTouch = false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
        	lastTouchX = event.getX();
        	lastTouchY = event.getY();
        	break;
        }
        case MotionEvent.ACTION_MOVE: {
        	// A drag step happens only once the finger is 5 or more pixels from the last recorded
        	// position on either axis, so small jitter leaves the map still.
        	if (!multiTouch && !(lastTouchX < 0)) {
                float x = event.getX();
                float y = event.getY();
                // Only move once beyond the threshold since the previous position.
                if (Math.abs(lastTouchX - x) >= 5 || Math.abs(lastTouchY - y) >= 5) {
	                // Single finger drag
	                offsetX += lastTouchX - x;
	                // Offsets move against the finger: dragging 10 pixels right lowers offsetX by
	                // 10, so the map follows the finger.
	                offsetY += lastTouchY - y;
	                lastTouchX = x;
	                lastTouchY = y;
	                clampOffsets();
	                invalidate();
                }
            }
        	break;
        }
        } // switch
        return true;
    }
    
    /**
     * Limits offsets to the range from 0 to the scaled map size minus the view size. With a
     * 2000-pixel map at scale 1 in an 800-pixel view, offsetX ends between 0 and 1200. The upper
     * bound is applied last, so a scaled map smaller than the view leaves a negative offset.
     */
    public void clampOffsets() {
    	// limit offset
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }

        if (offsetX + viewWidth >= mapWidth * scale) {
            offsetX = mapWidth * scale - viewWidth;
        }
        if (offsetY + viewHeight >= mapHeight * scale) {
            offsetY = mapHeight * scale - viewHeight;
        }
    }
    
    private ScaleGestureDetector scaleDetector;
    /**
     * Changes zoom while keeping the map point at the view's center in place. If the new scale
     * would show the whole map along either axis, the map is fitted to the view instead.
     */
    public void setScale(float scale) {
    	// calculate current center
    	float centerX = (offsetX + viewWidth / 2.0f) / this.scale;
    	float centerY = (offsetY + viewHeight / 2.0f) / this.scale;
    	
    	this.scale = scale;
    	
    	// If the map would be smaller than the view, fit it to the view
    	if (viewWidth / this.scale >= mapWidth || viewHeight / this.scale >= mapHeight) {
    		// Takes the larger of the two ratios so the map covers the view on both axes. For an
    		// 800 x 1200 view and a 2000 x 2000 map, a scale of 0.5 lands here and gives
    		// max(0.4005, 0.6005) = 0.6005, with both offsets reset to 0.
    		float sx = (viewWidth + 1.0f) / mapWidth;
    		float sy = (viewHeight + 1.0f) / mapHeight;
    		this.scale = Math.max(sx, sy);
    		offsetX = 0;
    		offsetY = 0;
    	} else {
        	offsetX = centerX * this.scale - viewWidth / 2.0f;
        	offsetY = centerY * this.scale - viewHeight / 2.0f;
	        clampOffsets();
    	}
        
        baseMatrix.setScale(this.scale, this.scale);
        invalidate();
    }
    
    // Implements double tap
    private GestureDetector gestureDetector;
    
    /**
     * Centers the map in the view
     */
    public void centerOnMap() {
    	// Truncated to whole pixels, these offsets put the middle of the scaled map at the middle
    	// of the view before clamping.
    	offsetX = (int) ((mapWidth * scale - viewWidth) / 2.0f);
    	offsetY = (int) ((mapHeight * scale - viewHeight) / 2.0f);
    	clampOffsets();
    	invalidate();
    }
    
    /**
     * Centers the map on the person
     */
    public void centerOnPerson() {
    	offsetX = (int) (personX * scale - viewWidth / 2);
    	offsetY = (int) (personY * scale - viewHeight / 2);
    	clampOffsets();
    	invalidate();
    }
    
    /**
     * Set user direction
     */
    public void setUserDirection(float degrees) {
        // No redraw is requested here; MapActivity.onSensorChanged invalidates the view
        // afterwards.
        personMatrix.setRotate(degrees, personAnchorX, personAnchorY);
    }

    // Coefficients of the latitude/longitude to map pixel transform
    public void initTransform() {
        // Linear coefficients and offsets that convert latitude and longitude to pixels of this
        // map bitmap in setPersonLocation.
        xCoefLat = 10576.36334517;
        yCoefLat = -148020.01518426;
        xCoefLng = 116917.72961841;
        yCoefLng = 8362.50851499;
        xOffset  = 8.60314971547544E06;
        yOffset  = 6.41845469543407E06;
	}

    public void setPersonLocation(double latitude, double longitude) {
        // x = xCoefLat * latitude + xCoefLng * longitude + xOffset, rounded to the nearest pixel;
        // y is computed the same way with the y coefficients.
        personX = (int) Math.round(xCoefLat * latitude + xCoefLng * longitude + xOffset);
        personY = (int) Math.round(yCoefLat * latitude + yCoefLng * longitude + yOffset);
        invalidate();
    }

    /**
     * Centers the map on the target
     */
    public void centerOnTarget() {
    	offsetX = (int) (targetX * scale - viewWidth / 2);
    	offsetY = (int) (targetY * scale - viewHeight / 2);
    	clampOffsets();
    	invalidate();
    }

    /**
     * Sets target placemark
     */
    public void setTarget(int x, int y) {
    	// Stores the position only; callers follow with setShowTarget and centerOnTarget to show
    	// it.
    	targetX = x;
    	targetY = y;
    }
    
    /**
     * Toggle visibility of target placemark
     */
    public void setShowTarget(boolean show) {
    	showTarget = show;
    	invalidate();
    }
    
    /**
     * Toggle visibility of user placemark
     */
    public void setShowPerson(boolean show) {
    	showPerson = show;
    	invalidate();
    }

    /**
     * Whether the person location lies within the map
     */
    public boolean isPersonOnMap() {
    	// The bounds are inclusive, so a point exactly at mapWidth or mapHeight counts as on the
    	// map.
    	return (personX >= 0 && personX <= mapWidth && personY >= 0 && personY <= mapHeight);
    }

	private MapLabels streetLabels;
	public void setLabels(MapLabels mapLabels) {
		this.streetLabels = mapLabels;
	}

    /**
     * Must be called to recycle map bitmap (might delay memory release)
     */
	public void recycleBitmaps() {
		// Recycled bitmaps can't be drawn again; setting mapBitmap to null makes onDraw skip all
		// drawing from then on.
		mapBitmap.recycle();
		pinBitmap.recycle();
		personBitmap.recycle();
		mapBitmap = null;
	}

	public void setBuildingLabels(MapLabels mapLabels) {
		this.buildingLabels = mapLabels;
	}
	private MapLabels buildingLabels;
	/**
	 * Replaces only the bitmap; mapWidth and mapHeight keep the constructor's values, and clamping
	 * and fitting still use them.
	 */
	public void setImageBitmap(Bitmap mapBitmap) {
		this.mapBitmap = mapBitmap;
	}
}
