/*
 * Holds a width and a heigth as two public mutable ints.
 */
package se.norsazo.duo.helpers;

public class ScreenSize {
    public int width;
    public int heigth;

    public ScreenSize(int iWidth, int iHeigth) {
        width = iWidth;
        heigth = iHeigth;
    }
}
