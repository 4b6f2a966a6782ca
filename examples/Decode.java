import com.fenrevia.image.Decoder;
import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.ico.IcoDecoder;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Example: decodes a .gif or .ico file, prints its size and writes the image as PNG.
 * Run after the build: java -cp target/classes examples/Decode.java INPUT OUTPUT.png
 */
public class Decode {

    public static void main(final String[] args) throws Exception {
        // The pattern must match the whole argument, ignoring case, so anything but one .gif or
        // .ico input exits with status 2 before any file is opened.
        if (args.length != 2 || !args[0].matches("(?i).*\\.(gif|ico)")) {
            System.err.println("usage: java -cp target/classes examples/Decode.java INPUT.gif|INPUT.ico OUTPUT.png");
            System.exit(2);
        }
        final File input = new File(args[0]);
        // The check above leaves only the two suffixes, so every name not ending in .gif goes to
        // the ICO decoder.
        final Decoder decoder = args[0].toLowerCase().endsWith(".gif") ? new GifDecoder() : new IcoDecoder();

        System.out.println("readDimension: " + decoder.readDimension(input));
        final BufferedImage img = decoder.read(input);
        System.out.println("decoded: " + img.getWidth() + " x " + img.getHeight());
        ImageIO.write(img, "png", new File(args[1]));
    }
}
