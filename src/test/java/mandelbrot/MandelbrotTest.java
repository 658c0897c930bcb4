/*
 * Drives the Mandelbrot viewer end to end from JUnit. Each test resets the shared static view
 * state, starts the program through main, and then calls the first registered key, mouse, motion
 * or wheel listener directly with synthetic events, bypassing the event queue. Assertions read the
 * static fields and the shared image straight afterwards, so the tests rely on each listener
 * updating that state and redrawing before it returns. Save tests compare the working directory
 * before and after the event and delete only the new PNGs.
 */
package mandelbrot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job through main: events go to the listeners that the constructor registers.
 */
class MandelbrotTest {

    Mandelbrot panel;
    /**
     * Read once per test instance, because JUnit creates a new instance for each test;
     * getScreenSize throws HeadlessException without a display.
     */
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

    @BeforeEach
    void start() {
        // The view state is static and outlives each test in the same JVM, so it must be reset
        // before main, or an earlier zoom or colour offset would leak in.
        Mandelbrot.centreX = 0.0;
        Mandelbrot.centreY = 0.0;
        Mandelbrot.dx = 4.0;
        Mandelbrot.option = 'a';
        Mandelbrot.regOffset = 0;
        Mandelbrot.imgTxt = true;
        Mandelbrot.main(new String[0]);
        // Assumes the panel is the first component of the content pane.
        panel = (Mandelbrot) Mandelbrot.frame.getContentPane().getComponent(0);
    }

    @AfterEach
    void stop() {
        // Each main call opens a new frame, so every test disposes its own.
        Mandelbrot.frame.dispose();
    }

    /** pixel (x, y) of the complex point cx + cy j, as getMinCx / getMinCy and dx give it */
    int[] pixel(double cx, double cy) {
        // d is the width of one pixel in the complex plane, and the vertical span is
        // dx*height/width, so pixels are square. On a 1920x1080 screen: d = 1/480 and minCy =
        // -1.125, so (-0.5, 0.1) maps to pixel (720, 588).
        double d = Mandelbrot.dx / Mandelbrot.width;
        double minCy = Mandelbrot.centreY - (Mandelbrot.dx / 2) * Mandelbrot.height / Mandelbrot.width;
        return new int[]{(int) ((cx - (Mandelbrot.centreX - Mandelbrot.dx / 2)) / d), (int) ((cy - minCy) / d)};
    }

    /** complex x of pixel column x */
    double cx(int x) {
        // The inverse of the x part of pixel; column width/2 gives centreX.
        return Mandelbrot.centreX - Mandelbrot.dx / 2 + Mandelbrot.dx * x / Mandelbrot.width;
    }

    int[] pixels() {
        BufferedImage img = Mandelbrot.img;
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    void key(char c) {
        // The key code is VK_UNDEFINED, so the listener has to go by the key char alone.
        Mandelbrot.frame.getKeyListeners()[0].keyPressed(new KeyEvent(Mandelbrot.frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    void click(int button, int x, int y) {
        panel.getMouseListeners()[0].mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, button));
    }

    List<File> savedFiles() {
        return Arrays.asList(new File(".").listFiles((dir, name) -> name.startsWith("Fraktal ") && name.endsWith(".png")));
    }

    /** middle button and key s: a 1920x1080 PNG in the working directory, then the screen's size again */
    void assertSaves(Runnable save) throws Exception {
        List<File> before = savedFiles();
        save.run();
        List<File> files = new ArrayList<>(savedFiles());
        // Files left over from earlier runs are removed, so only the PNG written by this save
        // remains.
        files.removeAll(before);
        try {
            assertEquals(1, files.size());
            BufferedImage saved = ImageIO.read(files.get(0));
            assertEquals(1920, saved.getWidth());
            assertEquals(1080, saved.getHeight());
            assertNotEquals(0xffffffff, saved.getRGB(1900, 540)); // no axis: help text off
            // Saving renders at 1920x1080, but the live view must then be back at the screen size.
            assertEquals(screen.width, Mandelbrot.width);
            assertEquals(screen.height, Mandelbrot.height);
            assertTrue(Mandelbrot.frame.getTitle().startsWith("done: "));
        } finally {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    void startShowsMandelbrotSetAtScreenSize() {
        assertEquals("Fraktale - M.MUSTER", Mandelbrot.frame.getTitle());
        assertEquals(new Dimension(screen.width + 8, screen.height + 27), Mandelbrot.frame.getSize());
        assertEquals(screen.width, Mandelbrot.img.getWidth());
        assertEquals(screen.height, Mandelbrot.img.getHeight());
        // (-0.5, 0.1) lies inside the set and is drawn black; the bottom-right corner lies outside
        // it.
        int[] inside = pixel(-0.5, 0.1);
        assertEquals(0xff000000, Mandelbrot.img.getRGB(inside[0], inside[1]));
        assertNotEquals(0xff000000, Mandelbrot.img.getRGB(screen.width - 1, screen.height - 1));
    }

    @Test
    void leftClickZoomsInAboutThePointAndRightClickZoomsOut() {
        // When the width is a multiple of 4, cx(x) = -2 + 4*0.75 = 1.0 before the click. The left
        // click halves dx, and 1.0 must stay under the cursor, so the new centreX is 0.5.
        int x = screen.width * 3 / 4, y = screen.height / 4;
        double pointX = cx(x);
        click(MouseEvent.BUTTON1, x, y);
        assertEquals(2.0, Mandelbrot.dx);
        assertEquals(pointX, cx(x), 1e-12);

        // This is cx(x) with the old centre but the restored width of 4: 0.5 - 2 + 3 = 1.5. The
        // right click must move the centre to that point.
        double expected = Mandelbrot.centreX - 2.0 + 4.0 * x / Mandelbrot.width;
        click(MouseEvent.BUTTON3, x, y);
        assertEquals(4.0, Mandelbrot.dx);
        assertEquals(expected, Mandelbrot.centreX, 1e-12);
    }

    @Test
    void middleClickSavesWithoutMovingTheView() throws Exception {
        assertSaves(() -> click(MouseEvent.BUTTON2, 100, 100));
        assertEquals(4.0, Mandelbrot.dx);
        assertEquals(0.0, Mandelbrot.centreX);
        assertEquals(0.0, Mandelbrot.centreY);
    }

    @Test
    void keySSavesFullHdPictureWithoutHelpText() throws Exception {
        assertSaves(() -> key('s'));
    }

    @Test
    void dragPansAndDrawsTheNewView() {
        int x0 = screen.width / 2, y0 = screen.height / 2;
        int[] before = pixels();
        // A drag of 100 px to the right shifts centreX left by 100 pixel widths, that is by
        // -4*100/width.
        panel.getMouseListeners()[0].mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON1));
        panel.getMouseMotionListeners()[0].mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x0 + 100, y0, 0, false, MouseEvent.BUTTON1));
        assertEquals(-4.0 * 100 / screen.width, Mandelbrot.centreX, 1e-12);
        assertEquals(0.0, Mandelbrot.centreY, 1e-12);
        int[] after = pixels();
        assertFalse(Arrays.equals(before, after));
        // Rendering again at 40 iterations must give identical pixels, which proves the drag
        // already drew the complete new view.
        panel.startThreads(40);
        assertArrayEquals(pixels(), after);
    }

    @Test
    void scrollWheelShiftsColoursOutsideTheSet() {
        int[] inside = pixel(-0.5, 0.1);
        int outside = Mandelbrot.img.getRGB(0, 0);
        // One notch with scroll amount 3 adds 3. The second event, -2 notches, gives 253, which
        // matches 3 + 3*(-2) = -3 taken modulo 256.
        panel.getMouseWheelListeners()[0].mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
        assertEquals(3, Mandelbrot.regOffset);
        assertNotEquals(outside, Mandelbrot.img.getRGB(0, 0));
        assertEquals(0xff000000, Mandelbrot.img.getRGB(inside[0], inside[1]));
        panel.getMouseWheelListeners()[0].mouseWheelMoved(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2));
        assertEquals(253, Mandelbrot.regOffset);
    }

    @Test
    void keysUAndDChangeTheIterationLimit() {
        // u and d step by 16, and d stops at 0. From 0, two u presses reach 2, not 32.
        assertEquals(40, panel.max_iteration);
        key('u');
        assertEquals(56, panel.max_iteration);
        assertEquals("iteration = 56", Mandelbrot.frame.getTitle());
        key('d');
        assertEquals(40, panel.max_iteration);
        assertEquals("iteration = 40", Mandelbrot.frame.getTitle());
        for (int i = 0; i < 12; i++) {
            key('d');
        }
        assertEquals(0, panel.max_iteration);
        key('u');
        key('u');
        assertEquals("iteration = 2", Mandelbrot.frame.getTitle());
    }

    @Test
    void keysJAndASwitchBetweenJuliaAndMandelbrotSet() {
        int[] mandelbrot = pixels();
        key('j');
        assertEquals('j', Mandelbrot.option);
        // Returning to 'a' must reproduce the first image exactly, so the rendering is
        // deterministic for the same view.
        assertFalse(Arrays.equals(mandelbrot, pixels()));
        key('a');
        assertArrayEquals(mandelbrot, pixels());
    }

    @Test
    void otherKeyIsNotSupported() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes the printed text reach buf at once. The finally block restores stdout
        // even if the listener throws.
        System.setOut(new PrintStream(buf, true));
        try {
            key('q');
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing line separator.
        assertEquals("not supported: q", buf.toString().trim());
    }
}
