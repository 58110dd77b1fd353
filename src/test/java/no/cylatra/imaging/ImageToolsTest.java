/*
 * Writes a blank 400×200 PNG to a temporary folder and resizes it with ImageTools.resizePicture:
 * given only the height 50, the width keeps the 2:1 ratio (400 × 50 / 200 = 100), and given
 * neither side, the image stays 400×200.
 */
package no.cylatra.imaging;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aMissingSideFollowsTheAspectRatio() throws Exception {
		File file = folder.newFile("bilde.png");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB), "png", file);
		BufferedImage byHeight = ImageTools.resizePicture(file, null, 50);
		assertEquals(100, byHeight.getWidth());
		assertEquals(50, byHeight.getHeight());
		BufferedImage unchanged = ImageTools.resizePicture(file, null, null);
		assertEquals(400, unchanged.getWidth());
		assertEquals(200, unchanged.getHeight());
	}
}
