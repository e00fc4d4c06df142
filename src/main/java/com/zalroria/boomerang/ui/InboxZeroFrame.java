/*
 * Picks one of eight scene names at random when constructed and derives from it the file names of
 * a horizontal GIF, a vertical GIF and a PNG, plus one fixed narrow GIF. getHtmlBody chooses one
 * of the GIFs by screen orientation and tablet size and embeds it in a small HTML page whose image
 * source is the bucket path plus that file name. The choice is fixed for the life of each
 * instance.
 */
package com.zalroria.boomerang.ui;

import com.zalroria.boomerang.util.ConfigUtils;

import java.util.Random;

public class InboxZeroFrame {
    private String hGif;
    private String vGif;
    private String png;
    private String which;
    private String skinnyGif;

    public InboxZeroFrame() { generateInboxZeroImageLinks(); }

    /**
     * The image is scaled to at least fill the page and capped at 130%, then centred by absolute
     * positioning with huge offsets and auto margins, so any overflow is cropped evenly on each
     * side. The argument is a file name appended to the bucket path.
     */
    private String wrapWithHtmlBody(String url) {
        return "<!DOCTYPE html><html><head>" +
                "<meta name='viewport' content='user-scalable=no," +
                "target-densityDpi=device-dpi'/>" +
                "<style type='text/css'>" +
                "html, body { padding: 0; margin: 0; }" +
                ".inbox_zero_image{" +
                    "min-height: 100%;" +
                    "min-width: 100%;" +
                    "max-width: 130%;" +
                    "max-height: 130%;" +
                    "position: absolute;" +
                    "top: -99999px;" +
                    "bottom: -99999px;" +
                    "left: -99999px;" +
                    "right: -99999px;" +
                    "margin: auto;" +
                "}" +
                "</style></head><body>" +
                "<img class='inbox_zero_image' " +
                "src='https://s3.amazonaws.com/b4a-gifs/" + url +
                "'></body></html>";
    }

    private void generateInboxZeroImageLinks(){
        String[] images = {"birds",
                "butterfly",
                "ferriswheel",
                "fisherman",
                "hawaii",
                "lanterns",
                "sailboat",
                "tulips"};
        Random rand = new Random();
        // nextInt(8) yields 0 to 7, matching the eight names, so adding a name also needs this
        // bound raised.
        int i = rand.nextInt(8);

        hGif = images[i].concat("-horizontal.gif");
        vGif = images[i].concat("-vertical.gif");
        png = images[i].concat(".png");
        which = images[i];
        // Unlike the other three, the narrow GIF is always the lanterns one, whatever scene was
        // drawn.
        skinnyGif = "lanterns-skinny.gif";

    }

    public String getInboxZeroHorizontalImage() {
        return hGif;
    }

    public String getInboxZeroShareImage() {
        return png;
    }

    public String getInboxZeroImageName() {
        return which;
    }

    public String getHtmlBody() {
        // Landscape wins over tablet size: a larger tablet in portrait gets the narrow GIF, a
        // phone in portrait the vertical one.
        if (ConfigUtils.isLandscape()) return wrapWithHtmlBody(hGif);
        else if (ConfigUtils.isLargerTablet()) return wrapWithHtmlBody(skinnyGif);
        else return wrapWithHtmlBody(vGif);

    }

}
