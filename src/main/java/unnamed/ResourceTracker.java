/*
 * Pulls single PNG images out of resource files, each a two-byte big-endian length followed by
 * that many bytes of PNG files laid end to end. The last file and the last overlay read are cached
 * in static fields, so extractFrame rereads only when a different name is asked for. extractFrame
 * finds a frame by counting PNG signatures and can splice overlay bytes into it; splitFrames and
 * loadImage both build on it. setResourceClass has to run first: it supplies the class that opens
 * streams and sets the cached names that extractFrame compares against.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceTracker {
	
	public static int imageHeight, imageWidth;

	private static byte[] resourceData;
	
	private static Class resourceClass;

	private static int resourceLength;

	private static String overlayName;
	private static byte[] overlayData;
	private static int overlayLength;

	/**
	 * Starts null, and extractFrame calls compareTo on it with a non-short-circuit |, so it needs
	 * a value first; setResourceClass gives it one, and clearCache sets it back to null.
	 */
	private static String resourceName = null;

	public static void clearCache() {
		resourceData = null;
		resourceClass = null;
		resourceName = null;
		System.gc();
	}
	
	public static Image cropImage(Image image, int imageX, int imageY, int imageWidth, int imageHeight) {
		Image cropImage = Image.createImage(imageWidth, imageHeight);
		Graphics graphics = cropImage.getGraphics();
		// Drawing at the negated corner puts (imageX, imageY) at the origin and clips the rest.
		graphics.drawImage(image, -imageX, -imageY, Graphics.LEFT | Graphics.TOP);
		graphics = null;
		image = null;
		return cropImage;
	}
	
	public static Image[] splitFrames(int startIndex, String mainFile, int splitWidth, int splitHeight, int splitCount, Class imageClass) {

		int col = 0, row = 0;

		Image maxImage = null;
		Image[] imageArray = null;
		try {

			maxImage = extractFrame(mainFile, startIndex, null);

			if (maxImage == null) {
				return null;
			}

			imageArray = new Image[splitCount];
			// Tiles are cut left to right, then top to bottom: with a 64-wide frame and 16-wide
			// tiles, tiles 0-3 form the first row and tile 4 starts the next at y = splitHeight.
			for (int i = 0; i < splitCount; i++) {
				imageArray[i] = DirectUtils.createImage(splitWidth, splitHeight, 0);
				Graphics g = imageArray[i].getGraphics();
				g.drawImage(maxImage, -col, -row, Graphics.LEFT | Graphics.TOP);
				g = null;
				col += splitWidth;
				if (col >= maxImage.getWidth()) {
					col = 0;
					row += splitHeight;
				}
			}
			maxImage = null;
		} catch (Exception ex) {
		}
		// If drawing throws, the array comes back with its later entries null.
		return imageArray;
	}

	private static void loadResource(String fileName) {
		InputStream inputStream;
		try {
			inputStream = resourceClass.getResourceAsStream(fileName);
			// The length is read as a signed short, so only 0-32767 can be loaded; on failure
			// resourceName keeps its old value.
			ResourceTracker.resourceLength = ResourceTracker.readShort(inputStream);
			ResourceTracker.resourceData = new byte[ResourceTracker.resourceLength];
			for (int i = 0; i < resourceLength; i++) {
				ResourceTracker.resourceData[i] = (byte) inputStream.read();
			}
			inputStream.close();
			ResourceTracker.resourceName = fileName;
		} catch (Exception e) {
			System.out.println("File " + fileName + " not found");
		}
	}

	public static void setResourceClass(Class resourceClass) {
		ResourceTracker.resourceClass = resourceClass;
		ResourceTracker.resourceName = ResourceTracker.overlayName = "";
	}
	
	private static void loadOverlay(String overlayName) {
		InputStream inputStream;
		try {
			inputStream = resourceClass.getResourceAsStream(overlayName);
			ResourceTracker.overlayLength = ResourceTracker.readShort(inputStream);
			ResourceTracker.overlayData = new byte[ResourceTracker.overlayLength];
			for (int i = 0; i < overlayLength; i++) {
				ResourceTracker.overlayData[i] = (byte) inputStream.read();
			}
			inputStream.close();
			ResourceTracker.overlayName = overlayName;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static Image extractFrame(String fileName, int frameIndex, String overlayName) {

		if (ResourceTracker.resourceData == null | resourceName.compareTo(fileName) != 0) {
			loadResource(fileName);
		}
		
		if (overlayName != null && (overlayData == null | ResourceTracker.overlayName.compareTo(overlayName) != 0)) {
			loadOverlay(overlayName);
		}

		// The first loop counts signatures until frameIndex + 1 are seen, so frames count from 0:
		// signatures at 2, 100 and 300 with frameIndex 1 leave beginPosition at 100. With too few
		// frames the last one found is used.
		int beginPosition = 0;
		int frameLength = 0;
		int frameCounter = 0;

		// hladanie PNG hlavicky pozadovaneho snimku
		for (int i = 0; i < resourceLength - 7 && frameCounter <= frameIndex; i++) {

			if (ResourceTracker.resourceData[i] == (byte) 0x89) {
				if (ResourceTracker.resourceData[i + 1] != (byte) 0x50)
					continue;

				if (ResourceTracker.resourceData[i + 2] != (byte) 0x4E)
					continue;
				if (ResourceTracker.resourceData[i + 3] != (byte) 0x47)
					continue;

				if (ResourceTracker.resourceData[i + 4] != (byte) 0x0D)
					continue;
				if (ResourceTracker.resourceData[i + 5] != (byte) 0x0A)
					continue;
				if (ResourceTracker.resourceData[i + 6] != (byte) 0x1A)
					continue;
				if (ResourceTracker.resourceData[i + 7] != (byte) 0x0A)
					continue;

				beginPosition = i;
				frameCounter++;

			}
		}

		boolean found = false;

		// In the same example the signature at 300 gives frameLength 200; with no later signature
		// the frame runs to the end of the data.
		for (int j = beginPosition + 1; j < resourceLength - 7 && !found; j++) {

			if (ResourceTracker.resourceData[j] == (byte) 0x89) {
				if (ResourceTracker.resourceData[j + 1] != (byte) 0x50)
					continue;
				if (ResourceTracker.resourceData[j + 2] != (byte) 0x4E)
					continue;
				if (ResourceTracker.resourceData[j + 3] != (byte) 0x47)
					continue;
				if (ResourceTracker.resourceData[j + 4] != (byte) 0x0D)
					continue;
				if (ResourceTracker.resourceData[j + 5] != (byte) 0x0A)
					continue;
				if (ResourceTracker.resourceData[j + 6] != (byte) 0x1A)
					continue;
				if (ResourceTracker.resourceData[j + 7] != (byte) 0x0A)
					continue;

				found = true;
				frameLength = j - beginPosition;
			}

		}

		if (!found) {
			frameLength = resourceLength - beginPosition;
		}
		else if(overlayName != null) {
			// With an overlay, the byte just before the next signature is the next frame's
			// insertion offset, so it is left out.
			frameLength--;
		}
		
		byte[] completeImage = null;
		
		if(overlayName != null) 
		{
			// bajt pred hlavickou PNG urcuje, kam sa vlozia data prekrytia
			completeImage = new byte[overlayLength + frameLength];
			
			// The insertion offset is read as a signed byte, so it must be 0-127. Example: offset
			// 33, a 50-byte overlay and a 199-byte frame give 33 frame bytes, the overlay, then
			// the other 166 frame bytes, 249 in all.
			System.arraycopy(ResourceTracker.resourceData, beginPosition, completeImage, 0, ResourceTracker.resourceData[beginPosition -1]);
			System.arraycopy(ResourceTracker.overlayData, 0, completeImage, ResourceTracker.resourceData[beginPosition -1], overlayLength);
			System.arraycopy(ResourceTracker.resourceData, beginPosition + ResourceTracker.resourceData[beginPosition -1], completeImage, 
							ResourceTracker.resourceData[beginPosition -1] + overlayLength, (frameLength -  ResourceTracker.resourceData[beginPosition -1]));
			
			frameLength = frameLength + overlayLength;
		}
		else
		{	
			completeImage = new byte[frameLength ];
			System.arraycopy(ResourceTracker.resourceData, beginPosition, completeImage, 0, frameLength);
		}
		
		return Image.createImage(completeImage, 0, frameLength);
	}

	public static Image loadImage(String fileName, int i) {
		Image img = extractFrame(fileName, i, null);
		ResourceTracker.imageWidth = img.getWidth();
		ResourceTracker.imageHeight = img.getHeight();
		return img;
	}

	public static short readShort(InputStream input) {
		short high, low;

		try {
			// Bytes combine big-endian and unsigned: 0x01, 0x2C gives 300. End of stream reads as
			// -1, which becomes 255.
			high = (short) (byte) input.read();
			low = (short) (byte) input.read();

			if (high < 0)
				high += 256;
			if (low < 0)
				low += 256;

		} catch (IOException e) {
			return 0;
		}

		return (short) (high * 256 + low);
	}
}
