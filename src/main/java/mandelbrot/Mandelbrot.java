/*
 * Renders a Mandelbrot or Julia fractal in a Swing panel and re-renders it when the mouse or keys
 * change the view. The view lives in static fields (width, height, centreX, centreY, dx, option,
 * regOffset, imgTxt, img) that ImgPainter threads read while they paint. Each handler first
 * changes this state and then calls startThreads, which makes a new image, runs maxThread painters
 * on interleaved columns, waits for all of them and repaints. The busy flag keeps the mouse
 * handlers from starting a render while one is marked as running.
 */
package mandelbrot;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Mandelbrot extends JPanel implements MouseListener, MouseMotionListener, KeyListener, MouseWheelListener {

    /**
     * 1280 * 9 / 16 gives 720; the constructor replaces both values with the screen size.
     */
    static int width = 1280, height = width * 9 / 16;
    static double centreX = 0.0, centreY = 0.0;
    /**
     * Horizontal span of the complex plane shown. The vertical span is dx * height / width, so dx
     * = 4 on 1280x720 shows 2.25 vertically.
     */
    static double dx = 4.0;
    /**
     * Sets both the number of painter threads and the column stride: thread k paints the columns
     * where x % maxThread == k.
     */
    static int maxThread = 12;
    int max_iteration = 40;
    int mouse_X = 0, mouse_Y = 0;
    boolean busy = false;
    static char option = 'a';
    static boolean imgTxt = true;
    static BufferedImage img = null;
    /**
     * Added to the iteration count before it is mapped to a colour; the wheel handler keeps it in
     * 0..255.
     */
    static int regOffset = 0;
    public static JFrame frame;
    int lastX = width / 2;
    int lastY = height / 2;

    public Mandelbrot(JFrame frame) {
        addMouseListener(this);
        frame.addKeyListener(this);
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The size must be set before startThreads, because the painters read width and height
        // from these statics.
        width = (int) screenSize.getWidth();
        height = (int) screenSize.getHeight();
        startThreads(max_iteration);
    }

    /**
     * save image as PNG-file
     *
     * @param img
     *
     */
    private void saveFile(BufferedImage img) {
        Calendar now = Calendar.getInstance();
        File outputfile = new File("Fraktal " + now.get(Calendar.YEAR) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH)
                + " " + now.get(Calendar.HOUR_OF_DAY) + "_" + now.get(Calendar.MINUTE) + ".png");
        frame.setTitle("Start writing to file: " + outputfile.getAbsolutePath());

        BufferedOutputStream outputStream;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(outputfile));
            ImageIO.write(img, "png", outputStream);
            outputStream.close();
            frame.setTitle("done: " + outputfile.getAbsolutePath());
        } catch (IOException ex) {
            // A failed write is reported only in the title bar.
            frame.setTitle(ex.getMessage());
        }
    }

    @Override
    public void paint(Graphics g) {
        if (img != null) {
            g.drawImage(img, 0, 0, this);
        }
    }

    /**
     * left border
     *
     * @return
     */
    private double getMinCx() {
        return centreX - dx / 2;
    }

    private double getMinCy() {
        return centreY - (dx / 2) * height / width;
    }

    private double getMaxCy() {
        return centreY + (dx / 2) * height / width;
    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }

    /**
     * start threads to set data for center of mouse cursor
     *
     * @param max_iteration
     */
    public void startThreads(int max_iteration) {
        // A new image is made on each render, so the 1920-wide size set in saveImage takes effect
        // here.
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Thread[] t = new Thread[maxThread];
        for (int threadNo = 0; threadNo < maxThread; threadNo++) {
            t[threadNo] = new ImgPainter(threadNo, max_iteration);
            t[threadNo].start();
        }
        // Joining every thread ensures that img is complete before repaint and before saveFile
        // reads it.
        for (int threadNo = 0; threadNo < maxThread; threadNo++) {
            try {
                t[threadNo].join();
            } catch (InterruptedException ex) {
                Logger.getLogger(Mandelbrot.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        repaint();
        busy = false;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!busy) {
            busy = true;
            mouse_X = e.getX();
            mouse_Y = e.getY();
            switch (e.getButton()) {
                case MouseEvent.BUTTON1:
                    dx = dx / 2;
                    break;
                case MouseEvent.BUTTON3:
                    dx = dx * 2;
                    break;
                case MouseEvent.BUTTON2:
                    saveImage();
                    return;
                default:
                    busy = false;
                    // do nothing here
                    return;
            }
            // dx has already changed, so getMinCx uses the new span around the old centre. With
            // centre 0 and dx going from 4 to 2, a click at x = 640 of 1280 gives -1 + 2 * 640 /
            // 1280 = 0, and the centre stays put.
            centreX = getMinCx() + ((dx * mouse_X) / width);
            double dy = getMaxCy() - getMinCy();
            // Pixel row 0 maps to getMinCy, so a click lower on the screen moves centreY up by the
            // same proportion.
            centreY = getMinCy() + ((dy * mouse_Y) / height);
            startThreads(max_iteration);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!busy) {
            busy = true;
            // Moves the centre against the drag. Dragging 100 px right with dx = 4 and width 1280
            // gives mouse_X = 540, which shifts centreX by -0.3125.
            mouse_X = width / 2 - e.getX() + lastX;
            mouse_Y = height / 2 - e.getY() + lastY;
            centreX = getMinCx() + ((dx * mouse_X) / width);
            double dy = getMaxCy() - getMinCy();
            centreY = getMinCy() + ((dy * mouse_Y) / height);
            startThreads(max_iteration);
            // Updated after each render, so the next drag event measures only the new movement.
            lastX = e.getX();
            lastY = e.getY();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Records where a drag starts, so the first mouseDragged measures its offset from this
        // point.
        lastX = e.getX();
        lastY = e.getY();
    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    /**
     * save image in 1920x1080 without help text, then rebuild picture at screen size
     */
    private void saveImage() {
        imgTxt = false;
        mouse_X = width / 2;
        mouse_Y = height / 2;
        // The painters read these statics, so this render runs at 1920x1080 with imgTxt off, which
        // leaves out the help text.
        width = 1920;
        height = width * 9 / 16;
        startThreads(max_iteration);
        saveFile(img);
        imgTxt = true;
        // Restores the screen size and renders again, so the panel shows the help text once more.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        width = (int) screenSize.getWidth();
        height = (int) screenSize.getHeight();
        busy = true;
        startThreads(max_iteration);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyChar()) {
            case 'x':
            case KeyEvent.VK_ESCAPE:
                System.exit(0);
                break;
            case 's': // Save
                saveImage();
                break;
            case 'u':
                // Grows by at least one: 40 becomes 56, and 2 becomes max(3, 2) = 3.
                max_iteration = Math.max(max_iteration + 1, (int) (max_iteration * 1.4));
                frame.setTitle("iteration = " + max_iteration);
                busy = true;
                startThreads(max_iteration);
                break;
            case 'd':
                // Truncates: 40 becomes 28, and 1 becomes 0.
                max_iteration = (int) (max_iteration / 1.4);
                frame.setTitle("iteration = " + max_iteration);
                busy = true;
                startThreads(max_iteration);
                break;
            case 'a': // Apfelmännchen
                // Stores the typed character; ImgPainter runs the Mandelbrot iteration only for
                // 'a' and the Julia iteration for any other value.
                option = e.getKeyChar();
                busy = true;
                startThreads(max_iteration);
                break;
            case 'j': // Julia Menge
                option = e.getKeyChar();
                busy = true;
                startThreads(max_iteration);
                break;
            default:
                System.out.println("not supported: " + e.getKeyChar());
                busy = false;
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!busy) {
            busy = true;
            regOffset += e.getUnitsToScroll();
            // Adding 256 before the modulo keeps negative scrolls in range: -3 becomes 253.
            regOffset = ((regOffset + 256) % 256);
            startThreads(max_iteration);
        }
    }

    public static void main(String[] args) {
        frame = new JFrame("Fraktale - M.MUSTER");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The constructor sets width and height to the screen size, so the frame size below uses
        // those values.
        frame.getContentPane().add(new Mandelbrot(frame));
        // Adds a margin of 8 by 27 pixels to the image size.
        frame.setSize(width + 8, height + 27);
        frame.setVisible(true);
        System.out.println("--------------------------------");
        System.out.println("Welcome to Mandelbrot 2026-04-24");
        System.out.println("--------------------------------");
        System.out.println("use mouse to rebuild picture");
        System.out.println("- left button: zoom in");
        System.out.println("- right button: zoom out");
        System.out.println("- middle button: save as file");
        System.out.println("- scroll wheel to change color\n");
        System.out.println("u key to increase max iteration");
        System.out.println("d key to decrease max iteration");
    }

}
