/*
 * Plain data record for one labelled pixel: label, color, position, level and hit flag.
 */
package com.norvomex.svgpixelnative;

public class PixelNumber {
    public int bHitted  = 0;
    public int level  = 0;
    public int pixelLabel = 0;
    public int pixelColor = 0;
    public int cy = 0;
    public int cx = 0;
    public PixelNumber() {}
}
