/*
 * Checks library behaviour with hand-built inputs. Synthetic MotionEvents are parsed by
 * MTouchEvent and fed to an MSingleToucher. A small DDMesh tree is laid out and drawn, a Picture
 * control is drawn into a bitmap and its pixels are read, and MatyiHelp is launched with a layout
 * extra. The tests share no state, but the touch test reuses one MTouchEvent across many parses,
 * so each assertion there depends on the latest event and transform.
 */
package eu.cyvevan.matyibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The library's rules that the play screen's touches, meshes and help rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	/** A touch event with the pointers p_ids at (p_xs[i], 10). */
	static MotionEvent event(int p_action, int[] p_ids, float... p_xs) {
		// One pointer is built per id, and every pointer sits at y = 10. p_xs needs at least as
		// many entries as p_ids, or the indexing throws ArrayIndexOutOfBoundsException.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[p_ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[p_ids.length];
		for (int i = 0; i < p_ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = p_ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p_xs[i];
			coords[i].y = 10;
		}
		// Down and event times are 0. After the coordinates come meta state 0, button state 0, x
		// and y precision 1, device id 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 0, p_action, p_ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void feed(MSingleToucher p_toucher, MTouchEvent p_touch, MotionEvent p_event) {
		// Parsing has to come first, because handleTouch is given the same MTouchEvent that the
		// new event was just parsed into.
		p_touch.parseEvent(p_event);
		p_toucher.handleTouch(p_touch, true);
	}

	@Test
	public void touchesFollowPointerIdsAndEachTransform() {
		MTouchEvent touch = new MTouchEvent();
		// the second of the pointers 0 and 2 lifts: its id, not its index, is the action's
		touch.parseEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 2}, 20, 80));
		// Pointer index 1 of the pointer-up action selects the second pointer, whose id is 2, so
		// actionPid is 2 and the action x is that pointer's 80.
		assertEquals(2, touch.actionPid);
		assertEquals(80, touch.getActionX(), 0);

		touch.parseEvent(event(MotionEvent.ACTION_MOVE, new int[] {0}, 40));
		assertEquals(40, touch.pointers[0].getX(), 0);
		// Worked transform: translate(10, 0) turns x 40 into 30, then scale(2, 2) turns 30 into
		// 15. The save and restore under one name bracket the scale.
		touch.translate(10, 0);
		assertEquals(30, touch.pointers[0].getX(), 0);
		touch.save("scaled");
		touch.scale(2, 2);
		assertEquals(15, touch.pointers[0].getX(), 0);
		touch.restore("scaled");

		// a second finger's capture takes over the first one's, drag state included
		MSingleToucher toucher = new MSingleToucher("test");
		// The first pass runs a full two-finger gesture to its end. The second pass breaks right
		// after the second finger comes down, so the closing move sees both pointers still held.
		for (int gesture = 0; gesture < 2; gesture++) {
			feed(toucher, touch, event(MotionEvent.ACTION_DOWN, new int[] {0}, 10));
			feed(toucher, touch, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 10, 50));
			if (gesture == 1) break;
			feed(toucher, touch, event(MotionEvent.ACTION_MOVE, new int[] {0, 1}, 30, 70));
			feed(toucher, touch, event(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 30, 70));
			feed(toucher, touch, event(MotionEvent.ACTION_UP, new int[] {1}, 70));
		}
		feed(toucher, touch, event(MotionEvent.ACTION_MOVE, new int[] {0, 1}, 15, 50));
		assertTrue(toucher.getMTFirstTouch().newDrag);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void meshesKeepTheirDepthLayOutEveryLevelAndDrawShadowsAndPictureBands() {
		// A one-element array lets the anonymous subclass count calls, since inner classes can
		// only capture effectively final locals.
		int[] layouts = new int[1];
		DDMesh world = new DDMesh.DDWorld("world");
		DDMesh child = new DDMesh.DDWorld("child");
		DDMesh grandChild = new DDMesh.DDWorld("grandChild") {
			@Override
			public void updateLayout() {
				layouts[0]++;
			}
		};
		child.addLast(world, 0, 0, 0, 0);
		grandChild.addLast(child, 0, 0, 5, 0);
		// The grandchild is added with z 5 under a parent at z 0, so its zpos reads 5. One
		// _updateLayout on the root must reach its override exactly once.
		assertEquals(5, grandChild.zpos, 0);
		world._updateLayout();
		assertEquals(1, layouts[0]);

		DDMesh.DDBitmap picture = new DDMesh.DDBitmap("picture");
		// The shadow wraps an empty bitmap at offset 2 in black, and drawing it onto a Canvas with
		// no backing bitmap must not throw.
		new DDMesh.DDBitmapShadow(picture, 2, Color.BLACK).addLast(world);
		world._draw(new Canvas(), 0, 1);

		// a wide bitmap fitted into a tall control leaves a band above and below it
		MControl.MView view = new MControl.MView(Robolectric.buildActivity(Activity.class).setup().get(), world) {
			@Override
			public void updateLayout() {
			}
		};
		MControl.Picture band = new MControl.Picture(view, world, "band");
		band.setBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
		band.xsize = 20;
		band.ysize = 40;
		// Worked layout: the 20×10 bitmap in a 20×40 control scales by min(20/20, 40/10) = 1. That
		// leaves 30 spare rows, and rows 5 and 35 both fall outside the picture, in the dark grey
		// bands.
		band.updateLayout();
		Bitmap screen = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
		band.draw(new Canvas(screen), 0);
		assertEquals(Color.DKGRAY, screen.getPixel(10, 5));
		assertEquals(Color.DKGRAY, screen.getPixel(10, 35));
	}

	@Test
	public void helpFindsItsWebViewInTheLayoutThatItIsGiven() {
		// The action and the layout extra are the activity's only inputs, and the check is that
		// setup leaves it running.
		Intent intent = new Intent(MatyiHelp.WEB_VIEW).putExtra(MatyiHelp.EXTRA_LAYOUT_ID, R.layout.matyihelp);
		MatyiHelp help = Robolectric.buildActivity(MatyiHelp.class, intent).setup().get();
		assertFalse(help.isFinishing());
	}
}
