/*
 * Builds a 2D scene graph of drawable nodes kept in doubly linked child lists, and walks it
 * recursively for layout, drawing, touch and timed updates. Each node holds a position, rotation,
 * scale and z depth. _draw and _touch push that transform onto a Canvas or touch event, call the
 * subclass hook and then recurse. _timeElapsed lets each node animate and then rebuilds its cached
 * trafo matrix from its parent's. Subclasses supply the draw hook: bitmaps, text, crosshairs, and
 * shadow nodes that copy another node's geometry and offset a blurred copy of its bitmap by depth.
 */
package eu.cyvevan.matyibase;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public abstract class DDMesh {
  public static final String TAG = "MatyiDDM";
  /**
   * Returned by timeElapsed when a node needs no further update; being large, it only wins the
   * Math.min in _timeElapsed when no node in the subtree asks for an earlier time.
   */
  public static final long NEXT_TIME_NEVER = 10*1000*1000L;
  
  //
  //  ============== Static ==============
  //
  static Paint crossHairPaint;
  /**
   * Single shared resolver: each resolve call overwrites its fields, so callers such as
   * DDBitmapShadow.draw read them right after resolving.
   */
  public static MTrafoResolver trafoResolver = new MTrafoResolver();

  // extracts position-independent rotation and scale from a matrix by mapping a unit vector
  public static class MTrafoResolver {
    public float xpos;
    public float ypos;
    public float scale;
    public float degrees;
    public float rad;
    
    /**
     * Unit vector from (0,0) to (1,0) stored as two points; mapping both and taking the difference
     * cancels any translation in the matrix.
     */
    private float[] srcPoints = new float[4];
    private float[] dstPoints;
    
    public MTrafoResolver() {
      srcPoints[0] = 0;
      srcPoints[1] = 0;
      srcPoints[2] = 1;
      srcPoints[3] = 0;
      dstPoints = new float[srcPoints.length];
    }
    
    /**
     * Example: a matrix that scales by 2 and rotates 90 degrees maps (0,0) to (tx,ty) and (1,0) to
     * (tx,ty+2), giving scale 2, rad pi/2 and degrees 90.
     */
    public void resolve(Matrix p_trafo) {
      p_trafo.mapPoints(dstPoints, 0, srcPoints, 0, srcPoints.length / 2);
      float x2x = dstPoints[2]-dstPoints[0];
      float x2y = dstPoints[3]-dstPoints[1];
      scale = (float)Math.sqrt(x2x*x2x + x2y*x2y);
      rad = (float)Math.atan2(x2y, x2x);
      degrees = rad * 180f / (float)Math.PI;
    }
  }

  
  //
  //  ============== Instance ==============
  //
  String name;
  
  public boolean isVisible = true;
  public float xpos = 0;
  public float ypos = 0;
  /**
   * zpos is accumulated along the tree in _draw and passed to draw as depth; it does not change
   * the canvas transform.
   */
  public float zpos = 0;  
  public float degrees = 0;
  public float xscale = 1;
  public float yscale = 1;
  /**
   * dx and dy shift the node only when transforming the canvas and touch events; _updateTrafo
   * ignores them, so trafo does not include this offset.
   */
  public float dx = 0;
  public float dy = 0;
  
  /**
   * Set until the first _updateTrafo run; while true, getTrafo returns null instead of the unset
   * matrix.
   */
  boolean trafoDirty = true;
  public Matrix trafo = new Matrix();
  
  /**
   * Doubly linked child list: siblings link to each other, the parent keeps both ends, and a null
   * parent marks a node as unlinked.
   */
  public DDMesh parent;
  DDMesh prevSibling, nextSibling;
  DDMesh firstChild, lastChild;
  
  /**
   * Position is zeroed here; scale stays 1 and the node stays unlinked until one of the add
   * methods is called.
   */
  public DDMesh(String p_name) {
    name = p_name;
    initPos(0, 0, 0, 0);
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName()+"("+name+")" + " {pos:"+xpos+","+ypos+", deg:"+degrees+", sc:"+
      xscale+","+yscale+
      "}";
  }
  
  //
  //  DDMesh methods =========================================================================
  //
  private void initPos(float p_xpos, float p_ypos, float p_zpos, float p_degrees) {
    xpos = p_xpos;
    ypos = p_ypos;
    zpos = p_zpos;
    degrees = p_degrees;
  }
  
  /**
   * Appends this node as the parent's last child and throws if it already has a parent. Position
   * and rotation are reset through initPos, while scale and dx, dy are kept.
   */
  public void addLast(DDMesh p_parent, float p_xpos, float p_ypos, float p_zpos, float p_degrees) {
    if (parent != null) throw new RuntimeException("DDMesh.addLast("+p_parent+","+p_xpos+","+p_ypos+","+p_zpos+","+p_degrees+"):"+this+" already linked. parent:"+parent);
    if (p_parent.firstChild == null) {
      p_parent.firstChild = this;
      prevSibling = null;
      nextSibling = null;
      p_parent.lastChild = this;
    } else {
      prevSibling = p_parent.lastChild;
      // The old last child has no next sibling, so this takes null.
      nextSibling = prevSibling.nextSibling;
      prevSibling.nextSibling = this;
      p_parent.lastChild = this;
    }
    parent = p_parent;
    initPos(p_xpos, p_ypos, p_zpos, p_degrees);
  }

  /**
   * Links this node directly in front of p_reference, and makes it the parent's first child when
   * p_reference had no predecessor; p_reference must already have a parent.
   */
  public void addBefore(DDMesh p_reference, float p_xpos, float p_ypos, float p_zpos, float p_degrees) {
    if (parent != null) throw new RuntimeException("DDMesh.addBefore("+p_reference+","+p_xpos+","+p_ypos+","+p_zpos+","+p_degrees+"):"+this+" already linked. parent:"+parent);
    prevSibling = p_reference.prevSibling;
    if (prevSibling == null) p_reference.parent.firstChild = this; else prevSibling.nextSibling = this;
    nextSibling = p_reference;
    p_reference.prevSibling = this;
    parent = p_reference.parent;
    initPos(p_xpos, p_ypos, p_zpos, p_degrees);
  }

  /**
   * Mirror of addBefore: links after p_reference and takes over lastChild when p_reference was the
   * tail.
   */
  public void addAfter(DDMesh p_reference, float p_xpos, float p_ypos, float p_zpos, float p_degrees) {
    if (parent != null) throw new RuntimeException("DDMesh.addAfter("+p_reference+","+p_xpos+","+p_ypos+","+p_zpos+","+p_degrees+"):"+this+" already linked. parent:"+parent);
    nextSibling = p_reference.nextSibling;
    if (nextSibling == null) p_reference.parent.lastChild = this; else nextSibling.prevSibling = this;
    prevSibling = p_reference;
    p_reference.nextSibling = this;
    parent = p_reference.parent;
    initPos(p_xpos, p_ypos, p_zpos, p_degrees);
  }

  public void addFirst(DDMesh p_parent, float p_xpos, float p_ypos, float p_zpos, float p_degrees) {
    if (parent != null) throw new RuntimeException("DDMesh.addFirst("+p_parent+","+p_xpos+","+p_ypos+","+p_zpos+","+p_degrees+"):"+this+" already linked. parent:"+parent);
    if (p_parent.firstChild == null) {
      p_parent.firstChild = this;
      prevSibling = null;
      nextSibling = null;
      p_parent.lastChild = this;
    } else {
      nextSibling = p_parent.firstChild;
      // The old first child has no previous sibling, so this takes null.
      prevSibling = nextSibling.prevSibling;
      nextSibling.prevSibling = this;
      p_parent.firstChild = this;
    }
    parent = p_parent;
    initPos(p_xpos, p_ypos, p_zpos, p_degrees);
  }
  
  /**
   * Unlinks p_child by patching either the list end pointers or the neighbouring siblings; the
   * child keeps its own subtree. Throws when p_child belongs to another parent.
   */
  void removeChild(DDMesh p_child) {
    if (p_child.parent != this) throw new RuntimeException("DDMesh.removeChild("+p_child+") not my child. parent:"+p_child.parent);
    if (firstChild == p_child) firstChild = p_child.nextSibling; else p_child.prevSibling.nextSibling = p_child.nextSibling;
    if (lastChild == p_child) lastChild = p_child.prevSibling; else p_child.nextSibling.prevSibling = p_child.prevSibling;
    p_child.prevSibling = null;
    p_child.nextSibling = null;
    p_child.parent = null;
  }
  
  /**
   * Returns the cached matrix only after _timeElapsed has built it at least once; callers must
   * handle null before then.
   */
  public Matrix getTrafo() {
    if (trafoDirty) {
      MT.d(TAG, "getTrafo() trafo is dirty");
      return null;
    }
    return trafo;
  }
  
  /**
   * Composes the parent's trafo with translate, scale and rotate, in that order, by
   * pre-multiplication, matching transformCanvas without the dx, dy offset. Relies on the parent's
   * trafo being current, which _timeElapsed provides by updating a node before its children.
   */
  private void _updateTrafo() {
    if (parent == null) trafo.reset(); else trafo.set(parent.trafo);
    trafo.preTranslate(xpos, ypos);
    if (xscale != 1 || yscale != 1) trafo.preScale(xscale, yscale);
    trafo.preRotate(degrees);
    trafoDirty = false;
  }
  
  public void updateLayout() {
  }
  
  /**
   * Pre-order walk: a node's own updateLayout runs before its children's.
   */
  public void _updateLayout() {
    updateLayout();
    for (DDMesh child = firstChild; child != null; child = child.nextSibling) {
      child._updateLayout();
    }
  }
  
  /**
   * Uses the same translate, scale, rotate order as _updateTrafo so drawing matches trafo, except
   * that dx, dy shift only what is drawn.
   */
  void transformCanvas(Canvas p_canvas) {
    p_canvas.translate(xpos+dx, ypos+dy);
    if (xscale != 1 || yscale != 1) p_canvas.scale(xscale, yscale);
    p_canvas.rotate(degrees);
  }
  
  /**
   * Draws in the current canvas coordinates; the shared static paint is created lazily and
   * recoloured on every call.
   */
  public void drawCrosshair(Canvas p_canvas, float p_size, int p_color) {
    if (crossHairPaint == null) crossHairPaint = new Paint();
    crossHairPaint.setColor(p_color);
    p_canvas.drawLine(-p_size, 0, p_size, 0, crossHairPaint);
    p_canvas.drawLine(0, -p_size, 0, p_size, crossHairPaint);
  }
  
  abstract public void draw(Canvas p_canvas, float p_zpos);
  
  /**
   * Draws this node, then its children in list order, so later siblings paint over earlier ones;
   * save and restore keep the transform local to the subtree. Depth is scaled by the mean of the
   * ancestors' scales: with p_zpos 0, p_zscale 1, zpos 5 and both scales 2, this node draws at 5
   * and a child with zpos 3 at 5 + 3*2 = 11. An invisible node hides its whole subtree.
   */
  public void _draw(Canvas p_canvas, float p_zpos, float p_zscale) {
    if (!isVisible) return;

    p_canvas.save();   
      transformCanvas(p_canvas);
      float tmpzpos = p_zpos + zpos * p_zscale;
      float tmpzscale = p_zscale * (xscale + yscale) / 2;
      draw(p_canvas, tmpzpos);
      for (DDMesh child = firstChild; child != null; child = child.nextSibling) {
        child._draw(p_canvas, tmpzpos, tmpzscale);
      }
    p_canvas.restore();
  }

  public void touch(MTouchEvent p_touch) {
  }
  
  /**
   * Applies the same transform as transformCanvas to the touch event, then offers it to this node
   * and to its children from last to first, the reverse of drawing order, so nodes drawn on top
   * see it first.
   */
  public void _touch(MTouchEvent p_touch) {
    if (!isVisible) return;
    p_touch.save("DDMesh");
      p_touch.translate(xpos+dx, ypos+dy);
      if (xscale != 1 || yscale != 1) p_touch.scale(xscale, yscale);
      p_touch.rotate(degrees, 0, 0);
      p_touch.lockContext();
      touch(p_touch);
      for (DDMesh child = lastChild; child != null; child = child.prevSibling) {
        child._touch(p_touch);
      }
    p_touch.restore("DDMesh");
  }
  
  // returns the next time when DDMesh wants a timeElapsed() call
  // time depends on the geometry change on the DDMesh, and the geometry
  // change on the children.
  public long timeElapsed(long p_elapsedMillis) {
    return NEXT_TIME_NEVER;
  }
  
  /**
   * Calls the node's own timeElapsed before rebuilding trafo so that any geometry it changes is
   * included, then recurses; the result is the smallest time requested anywhere in the subtree.
   */
  public long _timeElapsed(long p_elapsedMillis) {
    long nextTimeMillis = timeElapsed(p_elapsedMillis);
    _updateTrafo();
    for (DDMesh child = firstChild; child != null; child = child.nextSibling) {
      nextTimeMillis = Math.min(nextTimeMillis, child._timeElapsed(p_elapsedMillis));
    }
    return nextTimeMillis;
  }

  /**
   * Empty root node that only carries a transform for its children.
   */
  public static class DDWorld extends DDMesh {
    public DDWorld(String p_name) {
      super(p_name);
    }

    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
    }
  }
  
  /**
   * Draws a bitmap with its top-left at (bmLeft, bmTop) after an extra rotation by bmDegrees.
   * Because _draw restores only after the children, that rotation also stays on the canvas for
   * them.
   */
  public static class DDBitmap extends DDMesh {
    public Bitmap bitmap;
    float bmLeft;
    float bmTop;
    float bmDegrees = 0;
    Paint bmPaint = null;
    
    public DDBitmap(String p_name) {
      super(p_name);
      initBitmap(null, 0, 0, 0, 1);
    }
    
    /**
     * A null bitmap makes draw skip the image.
     */
    public void initBitmap(Bitmap p_bitmap, float p_bmLeft, float p_bmTop, float p_bmDegrees, float p_bmScale) {
      bitmap = p_bitmap;
      bmLeft = p_bmLeft;
      bmTop = p_bmTop;
      bmDegrees = p_bmDegrees;
    }

    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
        p_canvas.rotate(bmDegrees);
        if (bitmap != null) {
          p_canvas.drawBitmap(bitmap, bmLeft, bmTop, bmPaint);
        }
    }
  }
  
  /**
   * Draws text at the node origin, with the alignment deciding how it sits around that point;
   * textDegrees also rotates the canvas for the children.
   */
  public static class DDText extends DDMesh {
    String text;
    float textDegrees = 0;
    Paint textPaint = null;
    
    public DDText(String p_name) {
      super(p_name);
      initText(null, 0xffff00ff, 0, 16, Paint.Align.CENTER, 0);
    }
    
    /**
     * Builds a new Paint on every call, so colour, size, alignment and flags are replaced
     * together; setText changes only the string.
     */
    public void initText(String p_text, int p_color, float p_textDegrees, float p_textSize, Paint.Align p_align,
                         int p_paintFlags) {
      text = p_text;
      textDegrees = p_textDegrees;
      textPaint = new Paint(p_paintFlags);
      textPaint.setTextSize(p_textSize);
      textPaint.setTextAlign(p_align);
      textPaint.setColor(p_color);
    }
    
    public void setText(String p_text) {
      text = p_text;
    }
    
    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
        p_canvas.rotate(textDegrees);
        if (text != null) p_canvas.drawText(text, 0, 0, textPaint);
    }
  }

  /**
   * Fixed white crosshair of half-length 10 around the node origin, with its own paint instead of
   * the shared crossHairPaint.
   */
  public static class Crosshair extends DDMesh {
    int size;
    Paint paint = new Paint();
    public Crosshair(String p_name) {
      super(p_name);
      paint.setColor(0xffffffff);
      size = 10;
    }

    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
      p_canvas.drawLine(-size, 0, size, 0, paint);
      p_canvas.drawLine(0, -size, 0, size, paint);
    }
  }

  /**
   * Draws nothing itself and copies the master's geometry only when update is called, so update
   * must run whenever the master moves. Its name is the master's with .SHD appended.
   */
  public static class DDShadow extends DDMesh {
    DDMesh masterMesh;

    public DDShadow(DDMesh p_master) {
      super(p_master.name+".SHD");
      masterMesh = p_master;
    }
    
    public void update() {
      xpos = masterMesh.xpos;
      ypos = masterMesh.ypos;
      zpos = masterMesh.zpos;
      degrees = masterMesh.degrees;
      xscale = masterMesh.xscale;
      yscale = masterMesh.yscale;
      dx = masterMesh.dx;
      dy = masterMesh.dy;
    }
    
    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
    }

    /**
     * These link variants keep the copied position and rotation, because the full add methods
     * reset them through initPos.
     */
    public void addBefore(DDMesh p_reference) {
      addBefore(p_reference, xpos, ypos, zpos, degrees);
    }

    public void addAfter(DDMesh p_reference) {
      addAfter(p_reference, xpos, ypos, zpos, degrees);
    }

    public void addFirst(DDMesh p_parent) {
      addFirst(p_parent, xpos, ypos, zpos, degrees);
    }

    public void addLast(DDMesh p_parent) {
      addLast(p_parent, xpos, ypos, zpos, degrees);
    }
  }

  /**
   * Shadow of a DDBitmap: a blurred, tinted alpha mask of the master bitmap, drawn offset by
   * depth.
   */
  public static class DDBitmapShadow extends DDShadow {
    DDBitmap masterDDBitmap;
    Bitmap shadowBitmap;
    float shadowLeft;
    float shadowTop;
    int shadowColor;
    float shadowBlurRadius;

    public DDBitmapShadow(DDBitmap p_master, float p_shadowBlurRadius, int p_shadowColor) {
      super(p_master);
      masterDDBitmap = p_master;
      shadowBlurRadius = p_shadowBlurRadius;
      shadowColor = p_shadowColor;
      
      updateBitmap();
    }
    
    /**
     * Rebuilds the shadow image from the master's current bitmap, so it must run again when that
     * bitmap changes; with no bitmap the shadow draws nothing.
     */
    public void updateBitmap() {
      BlurMaskFilter blurFilter = new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.NORMAL);
      Paint shadowPaint = new Paint();
      shadowPaint.setMaskFilter(blurFilter);

      int[] offsetXY = new int[2];
      if (masterDDBitmap.bitmap == null) {
        shadowBitmap = null;
        shadowLeft = 0;
        shadowTop = 0;
      } else {
        // create a mask bitmap with the same mask as the source image
        Bitmap shadowAlpha = masterDDBitmap.bitmap.extractAlpha(shadowPaint, offsetXY);
        // create a new (colored) bitmap for the shadow
        shadowBitmap = Bitmap.createBitmap(shadowAlpha.getWidth(), shadowAlpha.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas = new Canvas(shadowBitmap);
        // set a color for the mask
        Paint colorPaint = new Paint();
        colorPaint.setColor(shadowColor);
        // draw the mask
        shadowCanvas.drawBitmap(shadowAlpha, 0, 0, colorPaint);
        // Shifts the mask up and left by the blur radius so the blurred edge surrounds the source
        // image.
        shadowLeft = -shadowBlurRadius;
        shadowTop = -shadowBlurRadius;
      }
    }
    
    @Override
    public void draw(Canvas p_canvas, float p_zpos) {
      if (shadowBitmap == null) return;
      // Reads rotation and scale from trafo, which reflects the last _timeElapsed pass.
      trafoResolver.resolve(trafo);
      // Deeper nodes cast the shadow further away: three units of offset per unit of depth.
      float zOffset = p_zpos*3;
      float sinrot = (float)Math.sin(-trafoResolver.rad);
      float cosrot = (float)Math.cos(-trafoResolver.rad);
      // Counter-rotates the diagonal (1,1) by the resolved angle and divides by the resolved
      // scale, undoing the rotation and scale held in trafo. Example: depth 2, no rotation and
      // scale 1 give zOffset 6 and a shift of 6 right and 6 down; at scale 2 the shift in local
      // units halves to 3.
      float xoffs = (cosrot - sinrot) * zOffset / trafoResolver.scale;
      float yoffs = (cosrot + sinrot) * zOffset / trafoResolver.scale;

      // Applies the master's bitmap rotation so the shadow lines up with the master's image.
      p_canvas.rotate(masterDDBitmap.bmDegrees);
      p_canvas.drawBitmap(shadowBitmap, masterDDBitmap.bmLeft + shadowLeft + xoffs, masterDDBitmap.bmTop + shadowTop + yoffs, null);
    }
  }

}
