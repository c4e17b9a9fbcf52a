/*
 * Robolectric tests of the 3D surface page, opened through row 5 of the 2D drawer's add popup.
 * add() opens the input dialog, checks that it is in XY-function mode, and types keys ending with
 * op_finish. The tests cover the computed mesh, pixels drawn in blue, drag rotation with its angle
 * labels and projection, refused input, and returning to the 2D page with its curves intact.
 */
package com.garsaria.drawer.threedimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaria.App;
import com.garsaria.base.util.UIUtil;
import com.garsaria.drawer.Function;
import com.garsaria.drawer.FunctionCanvas;
import com.garsaria.drawer.R;
import com.garsaria.ui.FunctionInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Drawer3DTest {
	private App app;
	private FunctionCanvas3D canvas;

	@Before
	public void open3D() {
		app = App.start();
		app.press("op_draw");
		app.activity.findViewById(R.id.fd_actionbar_add).performClick();
		app.idle();
		((ListView) shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 5, 0);
		app.idle();
		canvas = (FunctionCanvas3D) app.activity.findViewById(R.id.fd_function_canvas_3d);
		assertTrue(canvas.isShown());
	}

	private Dialog add(String tags) {
		// On this page the add button opens the input dialog directly, with no popup in between.
		app.activity.findViewById(R.id.fd_actionbar_add).performClick();
		app.idle();
		Dialog window = ShadowDialog.getLatestDialog();
		FunctionInputView keys = (FunctionInputView) window.findViewById(R.id.ui_function_input_view);
		assertEquals(FunctionInputView.INPUT_TYPE_XY_FUNCTION, keys.getInputType());
		// op_finish is always appended, so an empty tags string presses only the finish key.
		for (String tag : (tags + " op_finish").trim().split(" ")) {
			keys.getViewByTag(tag).get(0).performClick();
			app.idle();
		}
		return window;
	}

	private String text(int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void surfacesAreDrawnAsAMesh() throws Exception {
		add("var_x ins_^ char_2 ins_+ var_y ins_^ char_2");
		assertEquals("z=x^2+y^2", text(R.id.tv_func_name));
		double[][] z = canvas.getMesh();
		// A corner of x²+y² equals 50, so each corner coordinate squares to 25.
		assertEquals(50, z[0][0], 1e-9);
		// The middle index maps to coordinate 0.
		assertEquals(0, z[FunctionCanvas3D.N / 2][FunctionCanvas3D.N / 2], 1e-9);
		// The first index gives x and the second gives y: z[N][1] = coordinate(N)² +
		// coordinate(1)², with coordinate(N)² = 25. The mesh therefore has N+1 points per side.
		assertEquals(25 + Math.pow(FunctionCanvas3D.coordinate(1), 2), z[FunctionCanvas3D.N][1], 1e-9);

		add("ins_sin var_x ins_× ins_cos var_y");
		assertEquals("z=sinx×cosy", text(R.id.tv_func_name));
		z = canvas.getMesh();
		// Each mesh value is the function at (coordinate(i), coordinate(j)), with sin and cos
		// taken in radians as Math computes them.
		assertEquals(Math.sin(FunctionCanvas3D.coordinate(3)) * Math.cos(FunctionCanvas3D.coordinate(7)), z[3][7], 1e-12);

		Bitmap bmp = UIUtil.getViewImage(canvas);
		FileOutputStream out = new FileOutputStream("target/drawer3d.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		int blue = 0;
		// Every second pixel in each direction is sampled; a pixel counts as mesh when blue is
		// above 180 and red is below 120.
		for (int x = 0; x < bmp.getWidth(); x += 2) {
			for (int y = 0; y < bmp.getHeight(); y += 2) {
				int p = bmp.getPixel(x, y);
				if (Color.blue(p) > 180 && Color.red(p) < 120) {
					blue++;
				}
			}
		}
		// More than 500 such samples are required, and the count is put in the failure message.
		assertTrue("mesh pixels: " + blue, blue > 500);
	}

	@Test
	public void aDragTurnsTheViewAndTheLabelsShowItsAngles() {
		add("var_x ins_× var_y");
		// These are the labels before any drag; the drag below moves them to 90°, 90° and 180°.
		assertEquals("76°", text(R.id.tv_x));
		assertEquals("64°", text(R.id.tv_y));
		assertEquals("150°", text(R.id.tv_z));
		// a drag of 100π/3 px right and 100π/6 px down turns 60° about z and 30° down to look straight down
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE,
				(float) (100 + 100 * Math.PI / 3), (float) (100 + 100 * Math.PI / 6), 0));
		assertEquals("90°", text(R.id.tv_x));
		assertEquals("90°", text(R.id.tv_y));
		assertEquals("180°", text(R.id.tv_z));
		// seen from above with a 90° turn, (1, 2, 3) is drawn at (-2, 1)
		double[] p = canvas.project(1, 2, 3);
		// The projection is compared to 1e-4, allowing floating error from the rotation.
		assertEquals(-2, p[0], 1e-4);
		assertEquals(1, p[1], 1e-4);
	}

	@Test
	public void emptyOrBrokenLineDrawsNothingNew() {
		Dialog window = add("");
		// Both the empty and the broken line are refused with a toast and leave the window open,
		// which is then dismissed.
		assertEquals("表达式为空", ShadowToast.getTextOfLatestToast());
		window.dismiss();
		window = add("var_x ins_×");
		assertEquals("语法错误", ShadowToast.getTextOfLatestToast());
		window.dismiss();
		// No surface was built, so the mesh stays null and the name label stays empty.
		assertNull(canvas.getMesh());
		assertEquals("", text(R.id.tv_func_name));
	}

	@Test
	public void backReturnsToTheDrawerPageAsItWas() {
		app.activity.findViewById(R.id.fd_back).performClick();
		app.idle();
		FunctionCanvas drawer = (FunctionCanvas) app.activity.findViewById(R.id.fd_function_canvas);
		assertTrue(drawer.isShown());
		// A unit circle is added straight to the 2D canvas before going to 3D, so the return can
		// be checked against it.
		drawer.addFunction(Function.getCircleFunction(0, 0, 1));
		app.activity.findViewById(R.id.fd_actionbar_add).performClick();
		app.idle();
		((ListView) shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 5, 0);
		app.idle();
		app.activity.onBackPressed();
		app.idle();
		assertTrue(drawer.isShown());
		// After returning, the same 2D canvas is shown again and still holds exactly the one
		// circle.
		assertEquals(1, drawer.getFunctions().size());
	}
}
