package mandelbrot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class ImgPainter extends Thread {

    int max_iteration;
    int threadNo;

    ImgPainter(int threadNo, int max_iteration) {
        this.threadNo = threadNo;
        this.max_iteration = max_iteration;
    }

    @Override
    public void run() {
        createMyImage(threadNo, Mandelbrot.width, Mandelbrot.height, max_iteration);
    }

    /**
     * left border
     *
     * @return
     */
    private double getMinCx() {
        // The shown area spans dx horizontally, centred on centreX, so this is the left edge and
        // getMaxCx the right.
        return Mandelbrot.centreX - Mandelbrot.dx / 2;
    }

    /**
     * right border
     *
     * @return
     */
    private double getMaxCx() {
        return Mandelbrot.centreX + Mandelbrot.dx / 2;
    }

    private double getMinCy() {
        // The vertical half-span is dx/2 scaled by height/width so pixels stay square; with dx 4
        // at 1280x720 this gives centreY ± 1.125.
        return Mandelbrot.centreY - (Mandelbrot.dx / 2) * Mandelbrot.height / Mandelbrot.width;
    }

    private double getMaxCy() {
        return Mandelbrot.centreY + Mandelbrot.dx / 2 * Mandelbrot.height / Mandelbrot.width;
    }

    /**
     * Maps a real coordinate to a pixel column; points outside the shown area give columns below 0
     * or at or beyond width.
     */
    private int getPixW(double p, int width, int height) {
        return (int) (width * (p - getMinCx()) / (getMaxCx() - getMinCx()));
    }

    /**
     * Rows grow with cy, matching how createMyImage steps cy per row.
     */
    private int getPixH(double p, int width, int height) {
        return (int) (height * (p - getMinCy()) / (getMaxCy() - getMinCy()));
    }

    /**
     * Resolution is the interval between two pixel points.
     *
     * @param width width of drawing area
     * @return Punktabstand (dx = dy)
     */
    private double getResolution(int width) {
        // With dx 4 across 1280 pixels this is 0.003125; createMyImage uses the same step for both
        // axes.
        return (getMaxCx() - getMinCx()) / width;
    }

    /**
     * calculate number of iterations
     *
     * @param cx x-point
     * @param cy y-point
     * @param max_betrag_quadrat pow(absolut value) of point
     * @param max_iter number of iterations
     * @return
     */
    private int punkt_iteration_A(double cx, double cy, double max_betrag_quadrat, int max_iter) {
        double xt, yt;
        double x = 0.0;
        double y = 0.0;
        double betrag_quadrat = 0.0;
        int iter = 0;

        while ((betrag_quadrat <= max_betrag_quadrat) && (iter < max_iter)) {
            xt = x * x - y * y + cx;
            yt = 2 * x * y + cy; // z = z*z+c
            x = xt;
            y = yt;
            iter++;
            betrag_quadrat = x * x + y * y;
        }
        return (iter);
    }

    /**
     * calculate number of iterations
     *
     * @param x x-point
     * @param y y-point
     * @param max_betrag_quadrat pow(absolut value) of point
     * @param max_iter number of iterations
     * @return
     */
    private int punkt_iteration_J(double x, double y, double max_betrag_quadrat, int max_iter) {
        double xt, yt;
        double betrag_quadrat = 0.0;
        int iter = 0;

        double cx = -0.792, cy = 0.136; // julia set
        while ((betrag_quadrat <= max_betrag_quadrat) && (iter < max_iter)) {
            xt = x * x - y * y + cx;
            yt = 2 * x * y + cy; // z = z*z+c
            x = xt;
            y = yt;
            iter++;
            betrag_quadrat = x * x + y * y;
        }
        return (iter);
    }

    /**
     * Returns a color value from 0 to 2 to the power of 24.
     *
     * @param Wert Parameter value
     * @return Returns RGB, always FF per color.
     */
    private int get_rgb(int Wert) {
        int Red, Green, Blue;
        int Phase, Level;

        Wert *= 4;
        Wert %= 254;
        Phase = Wert / 51;
        Level = Wert % 51;

        Blue = 0;
        switch (Phase) {

            case 0:
                Red = 255;
                Green = Level * 5;
                break;

            case 1:
                Red = 255 - Level * 5; // gelb bis gruen
                Green = 255;
                break;

            case 2:
                Red = 0;
                Green = 255; // gruen bis cyan
                Blue = Level * 5;
                break;

            case 3:
                Red = 0;
                Green = 255 - Level * 5;
                Blue = 255; // cyan bis blau
                break;

            case 4:
                Red = Level * 5; // blau bis magenta
                Green = 0;
                Blue = 255;
                break;

            default:
                Red = 255; // weiss
                Green = 255;
                Blue = 255;

        } // switch
        // Packs the channels as 0xRRGGBB with a zero alpha byte.
        return (Red * 256 * 256 + Green * 256 + Blue);
    }

    /**
     * Determines the color for a certain iteration count.
     *
     * @param iteration
     * @param max_iteration
     * @return Returns RGB, always FF per color.
     */
    private int set_rgb(int iteration, int max_iteration) {
        int rgb;

        // Points that hit the iteration cap are drawn black; all others are shifted through the
        // palette by regOffset.
        if (iteration == max_iteration) {
            rgb = Color.BLACK.getRGB();
        } else {
            rgb = get_rgb((Mandelbrot.regOffset + iteration));
        }
        return (rgb);
    }

    /**
     * Builds BufferedImage with the calculated data. The part of the drawing area is calculated
     * according to the number of the Thread.
     *
     *
     * @param threadNo number of this thread
     * @param width width of drawing area
     * @param height height of drawing area
     * @param max_iteration maximum number of iterations
     */
    private void createMyImage(int threadNo, int width, int height, int max_iteration) {
        // Escape test on |z|² > 4, which is |z| > 2 without a square root.
        double max_betrags_quadrat = 4.0;

        /*Counters:*/
        int pix_x, pix_y, iteration;
        double point_dx;
        double cx, cy;

        int rgb;
        point_dx = getResolution(width);
        for (pix_x = 0; pix_x < width; pix_x++) {
            // Columns are dealt round-robin by thread number, so threads never write the same
            // pixel of the shared image.
            if ((pix_x % Mandelbrot.maxThread) == threadNo) {
                cx = getMinCx() + pix_x * point_dx;
                for (pix_y = 0; pix_y < height; pix_y++) {
                    cy = getMinCy() + pix_y * point_dx;

                    if (Mandelbrot.option == 'a') {
                        iteration = punkt_iteration_A(cx, cy, max_betrags_quadrat, max_iteration);
                    } // Apfelmaennchen
                    else {
                        iteration = punkt_iteration_J(cx, cy, max_betrags_quadrat, max_iteration);
                    } // Julia Menge
                    rgb = set_rgb(iteration, max_iteration);
                    Mandelbrot.img.setRGB(pix_x, pix_y, rgb);
                }
            }
        }

        if (!Mandelbrot.imgTxt) {
            return;
        }
        // write some help to image area
        Graphics g = Mandelbrot.img.getGraphics();
        g.setColor(Color.WHITE);
        int i, x, y, n, zoom = 1;
        g.setFont(new Font("TimesRoman", Font.PLAIN, zoom * 12));
        // The centre's imaginary part is shown negated because pixel rows grow downwards while cy
        // grows with the row.
        g.drawString("Z[n+1] = Z²[n] + c;  Z[0]=0;  c=complex;  n=0,1,2,...;  |Z[n]| >= 2.0      center: " + (getMinCx() + ((width / 2) * point_dx)) + " / " + (-(getMinCy() + ((height / 2) * point_dx))) + "j", zoom * 32, zoom * 32);
        i = 3;
        g.drawString("use mouse ", zoom * 32, i++ * zoom * 18);
        g.drawString(" - left button: zoom in ", zoom * 64, i++ * zoom * 18);
        g.drawString(" - right button: zoom out ", zoom * 64, i++ * zoom * 18);
        g.drawString(" - middle button: save file to ", zoom * 64, i++ * zoom * 18);
        g.drawString(" - scroll wheel to change color", zoom * 64, i++ * zoom * 18);
        g.drawString("use key", zoom * 32, i++ * zoom * 18);
        g.drawString(" - u to increase iteration ", zoom * 64, i++ * zoom * 18);
        g.drawString(" - d to decrease iteration ", zoom * 64, i++ * zoom * 18);
        g.drawString(" - a Apfelmännchen", zoom * 64, i++ * zoom * 18);
        g.drawString(" - j julia Menge", zoom * 64, i++ * zoom * 18);
        g.drawString(" - s save", zoom * 64, i++ * zoom * 18);
        g.drawString(" - x to exit ", zoom * 64, i++ * zoom * 18);

        // zero lines
        y = getPixH(0.0, width, height);
        g.drawLine(0, y, width, y);
        x = getPixW(0.0, width, height);
        g.drawLine(x, 0, x, height);
        // Tick marks at whole-number coordinates from -40 to 39 on both axes; those outside the
        // area are clipped by the Graphics.
        for (n = -40; n < 40; n++) {
            x = getPixW(n, width, height);
            y = getPixH(0.0, width, height);
            g.drawLine(x, y - 12, x, y + 12);
        }
        for (n = -40; n < 40; n++) {
            x = getPixW(0.0, width, height);
            y = getPixH(n, width, height);
            g.drawLine(x - 12, y, x + 12, y);
        }
    }

}
