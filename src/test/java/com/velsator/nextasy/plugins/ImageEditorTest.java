/*
 * Tests the image editor's resize, setOrientation and transform actions on JPEGs the test draws
 * itself. Each image is blue with a red top-left quarter, so look can report both the output size
 * and the corner the red moved to. call runs an action through the page bridge, waits for its
 * answer and advances the clock a second. answer also requires status OK and returns the output
 * path, which is checked for size, corner, folder and EXIF tag.
 */
package com.velsator.nextasy.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.Unieuro;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

    /**
     * This is the folder under external storage where new images are written.
     */
    private static final String IMAGES = "Android/data/com.velsator.Unieuro/nextasy/images";
    /**
     * The order follows look's index: i % 2 picks left or right and i / 2 picks top or bottom.
     */
    private static final String[] CORNERS = {"top-left", "top-right", "bottom-left", "bottom-right"};

    private BackendServer backend;
    private ActivityController<Unieuro> controller;
    private Unieuro activity;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
                controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** resize keeps the aspect in a new file of the images folder; setOrientation and transform turn and scale. */
    @Test
    public void resizesRotatesAndTransforms() throws Exception {
        String wide = image(1500, 1000, 0);
        String resized = answer("resize", "{path:'" + wide + "',maxLongSide:1000}");
        assertEquals(new File(Environment.getExternalStorageDirectory(), IMAGES), new File(resized).getParentFile());
        // 1500x1000 capped at 1000 on the long side gives 1000 by 1000*1000/1500, about 667;
        // nothing turns, so red stays top-left.
        assertEquals("1000x667 top-left", look(resized));
        // A landscape turned to portrait goes a quarter turn counterclockwise, so the red top-left
        // quarter moves to bottom-left.
        assertEquals("1000x1500 bottom-left", look(answer("setOrientation", "{path:'" + wide + "',orientation:'PORTRAIT'}")));
        // The image is already landscape, so no file is written and the input path comes back.
        assertEquals(wide, answer("setOrientation", "{path:'" + wide + "',orientation:'LANDSCAPE'}"));
        // Turned to 1000x1500 and capped at 1000 on its long side, the image becomes 667x1000.
        assertEquals("667x1000 bottom-left",
                look(answer("transform", "{path:'" + wide + "',orientation:'PORTRAIT',maxLongSide:1000}")));
    }

    /** A bad orientation name or a missing file answers the action's error naming the path. */
    @Test
    public void answersErrorsNamingThePath() throws Exception {
        String wide = image(300, 200, 0);
        String missing = activity.getFilesDir() + "/missing.jpg";
        // The orientation "UP" is rejected; each action's error uses its own verb and names the
        // input path.
        assertError("Cannot rotate image " + wide, call("setOrientation", "{path:'" + wide + "',orientation:'UP'}"));
        assertError("Cannot transform image " + wide, call("transform", "{path:'" + wide + "',orientation:'UP'}"));
        assertError("Cannot resize image " + missing, call("resize", "{path:'" + missing + "',maxLongSide:100}"));
    }

    /** Both setOrientation and transform turn by the EXIF orientation and the orientation asked for, into a file with no orientation tag; an untagged or normal image only when its shape is not the one asked for. */
    @Test
    public void turnsByTheExifOrientation() throws Exception {
        // Each row gives an EXIF tag on a 300x200 image, the orientation asked for and the
        // expected look. For example, tag 6 displays turned clockwise as 200x300 with red
        // top-right; asked for LANDSCAPE it turns back counterclockwise to 300x200 with red
        // top-left.
        Object[][] cases = {
                {0, "PORTRAIT", "200x300 bottom-left"}, {1, "PORTRAIT", "200x300 bottom-left"},
                {6, "PORTRAIT", "200x300 top-right"}, {3, "LANDSCAPE", "300x200 bottom-right"},
                {8, "PORTRAIT", "200x300 bottom-left"}, {6, "LANDSCAPE", "300x200 top-left"}};
        for (Object[] c : cases) {
            String path = image(300, 200, (Integer) c[0]);
            for (String action : new String[] {"setOrientation", "transform"}) {
                String out = answer(action, "{path:'" + path + "',orientation:'" + c[1] + "'}");
                // Every case writes a new file, either to turn the image or to apply the tag to
                // the pixels.
                assertNotEquals(path, out);
                assertEquals(action + " " + c[0] + " " + c[1], c[2], look(out));
                // A default of 0 means the output carries no orientation tag at all.
                assertEquals(0, new ExifInterface(out).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            }
        }
        // Tall images that are untagged or tagged 1 turn only for LANDSCAPE; asked for PORTRAIT
        // they return the same path.
        for (int tag : new int[] {0, 1}) {
            String tall = image(200, 300, tag);
            assertEquals("300x200 bottom-left", look(answer("setOrientation", "{path:'" + tall + "',orientation:'LANDSCAPE'}")));
            assertEquals("300x200 bottom-left", look(answer("transform", "{path:'" + tall + "',orientation:'LANDSCAPE'}")));
            assertEquals(tall, answer("setOrientation", "{path:'" + tall + "',orientation:'PORTRAIT'}"));
            assertEquals(tall, answer("transform", "{path:'" + tall + "',orientation:'PORTRAIT'}"));
        }
    }

    /** An image within the limit answers its own path and no copy; the small side limit keeps the aspect too; scaling alone keeps the orientation tag. */
    @Test
    public void scalesOnlyBeyondTheLimit() throws Exception {
        String wide = image(300, 200, 0);
        assertEquals(wide, answer("resize", "{path:'" + wide + "',maxLongSide:300}"));
        assertEquals(wide, answer("transform", "{path:'" + wide + "',orientation:'LANDSCAPE',maxLongSide:300}"));
        // The answers above returned the input path, and the images folder stays empty.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), IMAGES).list().length);
        // maxSmallSide 150 on 300x200 scales by 150/200, giving 225x150.
        assertEquals("225x150 top-left", look(answer("resize", "{path:'" + wide + "',maxSmallSide:150}")));
        // Tag 1 asked for LANDSCAPE needs no turn, so only scaling happens and tag 1 stays in the
        // output.
        String scaled = answer("transform", "{path:'" + image(300, 200, 1) + "',orientation:'LANDSCAPE',maxLongSide:150}");
        assertEquals("150x100 top-left", look(scaled));
        assertEquals(1, new ExifInterface(scaled).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    private static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals("ERROR", answer.getString("status"));
        assertEquals(message, answer.getString("message"));
    }

    private String answer(String action, String args) throws Exception {
        JSONObject answer = call(action, args);
        assertEquals("OK", answer.getString("status"));
        return answer.getString("message");
    }

    private JSONObject call(String action, String args) throws Exception {
        PageBridge bridge = (PageBridge) shadowOf(activity.appView).getJavascriptInterface("cordovaNative");
        String[] got = {Host.exec(activity, "ImageEditor", action, "cb", "[" + args + "]").toString()};
        // Some actions answer straight from exec and others only through the bridge's message
        // queue, so got[0] is refilled from the queue until it is no longer an empty array.
        assertTrue(Host.idleUntil(() -> !"[]".equals(got[0]) || !"[]".equals(got[0] = bridge.retrieveJsMessages())));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return new JSONArray(got[0]).getJSONObject(0);
    }

    /** A JPEG of w x h, blue with a red top-left quarter, with the EXIF orientation unless 0. */
    private String image(int w, int h, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to the top-left quarter.
        canvas.clipRect(0, 0, w / 2, h / 2);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("image", ".jpg", activity.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An orientation of 0 leaves the file untagged; any other value is written into its EXIF
        // data.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /** The size of the image at path and the corner its red quarter is in. */
    private static String look(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        String red = "";
        for (int i = 0; i < 4; i++) {
            // This samples the centre of each quadrant: i=0 at (w/4, h/4), i=1 at (3w/4, h/4), i=2
            // at (w/4, 3h/4) and i=3 at (3w/4, 3h/4). A red channel above 128 marks the red
            // quarter, since the blue has none.
            if (Color.red(bitmap.getPixel(w * (1 + i % 2 * 2) / 4, h * (1 + i / 2 * 2) / 4)) > 128) {
                red += CORNERS[i];
            }
        }
        return w + "x" + h + " " + red;
    }
}
