package no.cylatra.imaging;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageTools {

	/**
	 * The picture scaled to width x height. A null side follows the other one by the picture's
	 * aspect ratio; with both null the picture keeps its size.
	 */
	public static BufferedImage resizePicture(File file, Integer width, Integer height) throws IOException {
		BufferedImage picture = ImageIO.read(file);
		if (picture == null) {
			throw new IOException("Ukjent bildeformat: " + file.getName());
		}
		int w = width != null ? width : (height != null ? Math.round((float)height * picture.getWidth() / picture.getHeight()) : picture.getWidth());
		int h = height != null ? height : Math.round((float)w * picture.getHeight() / picture.getWidth());
		BufferedImage resized = new BufferedImage(w, h, picture.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, resized.getWidth(), resized.getHeight(), null);
		g.dispose();
		return resized;
	}
}
