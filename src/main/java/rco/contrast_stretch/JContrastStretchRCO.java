package rco.contrast_stretch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLEntityResolver;

import rco.RCO;
import rco.RealTimeRCO;
import rco.util.Evaluation;
import rco.util.JEarthLocationSelectorFrame;
import rco.util.JImagePanel;
import rco.util.ServletInvoker;
import rco.util.SoseUtil;

/**
 * Builds a contrast stretch applet.  The stretches are based upon information
 * in an XML file of the format:
 * <XML> 
 *   <Image> 
 *     <FileBasedImage>
 *       <FileName>/mswgs/alg_r2.jpg</FileName>
 *     </FileBasedImage>
 *   </Image> 
 *   <Image> 
 *     <FileBasedImage>
 *       <FileName>/mswgs/alg_g2.jpg</FileName>
 *     </FileBasedImage>
 *   </Image> 
 * </XML> 
 *
 * If the image type is not a FileBasedImage, there should be a child element called 
 * RealTimeImage with further sub-structure like:
 *
 * <Image>
 *  <RealTimeImage>
 *   <CenterLat>34.0</CenterLat>
 *   ...
 *  </RealTimeImage>
 * </Image>
 *
 * When this XML file specified by the variable data is parsed, the 
 * initial images are loaded from the files/fetched from the servlet
 * and placed into a JImagePanel.
 */
public class JContrastStretchRCO extends RCO implements ActionListener, RealTimeRCO
{
  final static String RCO_NAME = "Contrast Stretch";
  //The Evaluation object that will perform all of the REO analysis for this RCO.
  Evaluation reo = null;

  JImagePanel imagePanel = null;
  Image [] images = null;
  Image originalImage = null;
  String [] imageFilenames = null;
  String [] imageType = null;

  String [] centerLat = null; 
  String [] centerLon = null; 
  String [] position = null;
  String [] magnification = null;
  int curImageIndex = 0;

  JApplet parent = null;
  JButton resetButton = null;

  // Image type markers for file based and real time images
  private static final String FILE_BASED = "FB";
  private static final String REAL_TIME = "RT";

  //JEarthLocationSelectorFrame
  JEarthLocationSelectorFrame jelsf = null;

  /**
   * Lookup tables indexed [x][y], with x in 0..719 and y in 0..359. update() divides each entry by
   * 100, so a stored 3412 is shown as "34.12".
   */
  int [][] latArray = new int[720][360];
  int [][] lonArray = new int[720][360];

  static final DecimalFormat DF2 = new DecimalFormat("0.00");

  /**
   * Reads the XML at data and sizes every per-image array to the number of Image children of the
   * root. It then loads each image and shows only the first. Errors while opening or parsing the
   * file are only printed.
   */
  public JContrastStretchRCO(JApplet parent, String data, String pathToImages)
  {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createLineBorder(Color.black, 1));

    this.parent = parent;
  
    setOpaque(true);
    setBackground(Color.white); 
 
    //Open the XML configuration file
    URL url = null;
    InputStream is = null;
    try
    {
      url = new URL(data);
    }
    catch (MalformedURLException mue)
    {
      System.err.println("Unable to create URL from: "+ data);
      mue.printStackTrace();
    }
    
    BufferedReader br = null;
    try
    {
      is = url.openStream();
      br = new BufferedReader(new InputStreamReader(is));
    }
    catch (IOException ioe)
    {
      System.err.println("Unable to open input stream from: " + url);
      ioe.printStackTrace();
    }

    //Invoke the parser to create the IXMLElement that data points to.
    IXMLParser parser = null;
    try
    {
      //Create an XML parser (NanoXML)
      parser = new StdXMLParser();
      IXMLReader reader = new StdXMLReader(br);
      parser.setReader(reader);
      parser.setBuilder(new StdXMLBuilder());
      parser.setResolver(new XMLEntityResolver());
      parser.setValidator(new NonValidator());
    }
    catch (Exception e)
    {
      System.err.println("Unable to create XML parser");
      e.printStackTrace();
    }

    //Call the parser
    IXMLElement root = null;
    try
    {
      root = (IXMLElement) parser.parse();
      br.close();
    }
    catch (Exception e)
    {
      System.err.println("Unable to parse file: " + data);
      e.printStackTrace();
    }


    // Get a list of the children of the root node.  If at least one in the list is an
    // image node, then we have File based or real time images.  If not we are done here.
    // If it is file based or real time, get a list of image nodes.

    Vector rootVector = root.getChildren();

    int numImages = 0;

    //Determine how many images we need to load.
    for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++)
    {
      XMLElement e = (XMLElement)rootVector.elementAt(rootIdx);
      if (e.getName().equals("Image"))
        numImages++;
    } 

    // realTime is always true, so both tables are read whether or not any image is real-time.
    boolean realTime = true;
    if (realTime)
    {
    // Read the lat/lon lookup tables (little-endian 16-bit values) for real time images
    int latVal;
    int lonVal;

    InputStream inLat = parent.getClass().getResourceAsStream("/data/bbm.LAT");
    DataInputStream disLat = new DataInputStream(inLat);

    InputStream inLon = parent.getClass().getResourceAsStream("/data/bbm.LON");
    DataInputStream disLon = new DataInputStream(inLon);
    try
    {
      // Each file holds 360 rows of 720 two-byte values, low byte first. The high byte is read
      // signed. For example, bytes 0x54, 0x0D give 84 + 13*256 = 3412, and a high byte of 0xFF
      // makes the value negative.
      for (int yIdx = 0; yIdx < 360; yIdx++)
      {
        for (int xIdx = 0; xIdx < 720; xIdx++)
        {
          latVal = disLat.readUnsignedByte();
          latVal += disLat.readByte() * 256;
          latArray[xIdx][yIdx] = latVal;

          lonVal = disLon.readUnsignedByte();
          lonVal += disLon.readByte() * 256;
          // The stored longitude's sign is flipped, so a stored 11800 becomes -11800, shown as
          // "-118.00".
          lonVal = -lonVal;
          lonArray[xIdx][yIdx] = lonVal;
        }
      }

      disLat.close();
      disLon.close();
    }
      catch (IOException e)
      {
        e.printStackTrace();
      }

    }


    //Create image array and image info arrays.
    images = new Image[numImages];
    imageFilenames = new String[numImages];
    imageType = new String[numImages];
    centerLat = new String[numImages]; 
    centerLon = new String[numImages]; 
    position = new String[numImages]; 
    magnification = new String[numImages]; 

    int imageCounter = 0;
    for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++)
    {
      XMLElement e = (XMLElement)rootVector.elementAt(rootIdx);
      if (e.getName().equals("Image"))
      {
        // Since we've found an image node, check to see if it is a file based image.
        // Add all fileBasedImages to the the image arrays.
        Vector imageChildren = e.getChildren();
        // imageCounter advances once per child of an Image element. The arrays line up with the
        // Image count only when each Image has exactly one child.
        for (int imageIdx = 0; imageIdx < imageChildren.size(); imageIdx++)
        {
          XMLElement imageChild = (XMLElement)imageChildren.elementAt(imageIdx);
          
          // If this is not a file based image, assume the image is RT, but we won't 
          // add it to the image list until our sub-search is complete.
          if (imageChild.getName().equals("FileBasedImage"))
          {
            Vector fileChildren = imageChild.getChildrenNamed("FileName");
            // Only the first FileName is used, and it must be present.
            XMLElement fileChild = (XMLElement)fileChildren.elementAt(0);
            imageFilenames[imageCounter] = fileChild.getContent();
            imageType[imageCounter] = FILE_BASED;
          } // end of file based image 
          else
          {
            // Check the children of the RT, until we come upon the specific attributes of the real time image
            // set the variables to the appropriate data
            Vector rtChildren = imageChild.getChildren();
            for (int rtIdx = 0; rtIdx < rtChildren.size(); rtIdx++)
            {
              XMLElement rtChild = (XMLElement)rtChildren.elementAt(rtIdx);
              if (rtChild.getName().equals("CenterLat"))
                centerLat[imageCounter] = rtChild.getContent();
              else if (rtChild.getName().equals("CenterLon"))
                centerLon[imageCounter] = rtChild.getContent();
              else if (rtChild.getName().equals("Position"))
                position[imageCounter] = rtChild.getContent();
              else if (rtChild.getName().equals("Magnification"))
                magnification[imageCounter] = rtChild.getContent();
            } 
  
            // Mark the image type as RT, and future processing of the image will be handled according
            // to the center lat, lon, position, and magnification 
            imageType[imageCounter] = REAL_TIME;
          } // end of real time image 
        imageCounter++;
        }  
      } // end of image 
    } //end of XML tree root children

    // Setup the image array                            
    for (int i = 0; i < numImages; i++)
    {
      try
      {
        Raster r = null;
        if (imageType[i].equals(REAL_TIME))
        {
          // Real-time images are always requested at 640x480 and stored as 8-bit grayscale.
          r = loadImage(640, 480, centerLat[i], centerLon[i], position[i], magnification[i]); 
          // A failed request leaves no image here; loadImage has logged it.
          if (r == null)
            continue;
          int width = r.getWidth();
          int height = r.getHeight();
          BufferedImage rtoi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
          rtoi.setData(r);
          images[i] = rtoi;
        }
        else
        {
          // The file name is appended to pathToImages as is, so the file name or the path must
          // supply the separating slash.
          images[i] = new ImageIcon(new URL(pathToImages + imageFilenames[i])).getImage();
        }
      }
      catch (MalformedURLException mue)
      {
        System.err.println("Error loading image for XML element number " + (i + 1));
        mue.printStackTrace();
      }
    }
  
	  //Create the JImagePanel to display contrast stretch options and images loaded from the XML file
    imagePanel = new JImagePanel(images[0], new JButton("Submit"));
    originalImage = images[0];
	  imagePanel.enableContrastStretching();
    imagePanel.setName(SoseUtil.setREOComponentName(RCO_NAME, "Image panel"));
		
	  add(imagePanel, BorderLayout.CENTER);
    
	  //Create the reset button/location button and add it along with the the differenct panels together 
	  resetButton = new JButton("Reset");
	  resetButton.setActionCommand("Reset");
	  resetButton.addActionListener(this);
    resetButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Reset button"));

    JButton locationButton = new JButton("Location");
    locationButton.setActionCommand("Location");
    locationButton.addActionListener(this);

	  JPanel resetPanel = new JPanel(new FlowLayout());
	  resetPanel.setBackground(Color.white);
	  resetPanel.add(resetButton);
    // The Location button, and the selector frame below, exist only when the first image is
    // real-time. actionPerformed depends on this for jelsf.
    if (imageType[0].equals(REAL_TIME))
      resetPanel.add(locationButton);
	  add(resetPanel, BorderLayout.SOUTH);

    if (imageType[0].equals(REAL_TIME))
    {
      Image basemapImg = parent.getImage(parent.getCodeBase(), "images/bluemarb.jpg"); 

      // 360x180 is half the 720x360 lookup-table grid in each direction.
      Image scaledImg = basemapImg.getScaledInstance(360, 180, Image.SCALE_DEFAULT);
      ImageIcon basemapIcon = new ImageIcon(scaledImg);
      if (basemapIcon == null)
        System.err.println("Basemap load failed.");

      //Create the JEarthLocationSelectorFrame now that all of the map matrices are read in
      jelsf = new JEarthLocationSelectorFrame(this,"Select Earth Location", basemapIcon);

      if (jelsf != null)
      {
        jelsf.setClosable(true);
        jelsf.setMaximizable(false);
        jelsf.setResizable(true);
        jelsf.setBackground(Color.white);
        jelsf.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        jelsf.setBorder(BorderFactory.createLineBorder(Color.black, 1));

        //Start out invisible
        jelsf.setVisible(false);
      
        //Add the JEarthLocationSelectorFrame to the imagePanel that's already been added to this RCO
        //Yes, this is a little confusing.  Do you have a better way?  
        imagePanel.add(jelsf);
      }
    }
  }

  public void actionPerformed (ActionEvent ae)
  {
    // Restores the last loaded image and discards any stretch applied to it.
    if ("Reset".equals(ae.getActionCommand()))
	    imagePanel.setImage(originalImage);

    //Otherwise show the location selector panel
    if ("Location".equals(ae.getActionCommand()))
    {
      jelsf.enableClicking();
      jelsf.setVisible(true);
    }
  }

  /**
   * Fetches width*height bytes, one grayscale byte per pixel in row-major order. If the stream
   * ends early, the read loop stops and the remaining pixels stay 0. Any other failure is logged
   * and null is returned.
   */
  protected Raster loadImage(int width, int height, String centerLat, String centerLon, String position, String mag)
  {
	  URL servletURL = null;
    try
    {
      servletURL = new URL("http://imagery.example/sose/rt.do");
      System.err.println("Calling servlet at address: " + servletURL); 

	    ServletInvoker si = new ServletInvoker(servletURL);
	    Properties p = new Properties();
      p.put("lat",centerLat);
      p.put("lon",centerLon);
      p.put("pos", position);
      p.put("width", String.valueOf(width));
      p.put("height", String.valueOf(height));
      p.put("mag", mag);
	    InputStream is = si.performGet(p);
	    DataInputStream dis = new DataInputStream(is);

      // At 640x480 this is 307200 bytes.
      byte[] bbuffer = new byte[height * width];
      int i = 0; 
      while (i < bbuffer.length)
      {
        try 
        {
          bbuffer[i] = dis.readByte();
          i++;
        }
        catch (Exception e)
        {
          System.err.println("exiting read loop at offset: " + i);
          e.printStackTrace();
          break;
        }
      }
      dis.close();

      // Create a writable raster.
      // A raster in Java has a databuffer, height, width, and a sample model (which dictates the internal workings of the raster)
      WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 1, null);
      r.setDataElements(0,0,width,height, bbuffer);

	    return r; 
    }
    catch (Exception e)
    {
      System.err.println("Exception in loadImage");
      e.printStackTrace();
    }
    return null;
  }

	/**
	 * x and y index the lookup tables and must lie in 0..719 and 0..359. Reloads image 0 at the
	 * chosen location using position[0] and magFactor. It also replaces originalImage, so Reset
	 * now returns to this new image.
	 */
	public void update(int x, int y, String magFactor) 
  {
  	System.err.println("Lat string: " + DF2.format((float)(latArray[x][y]) / 100.0f) + ", Lon string: " + DF2.format((float)(lonArray[x][y]) / 100.0f));
    // The fetch runs on the calling thread, so the wait cursor stays up until the servlet reply
    // has been read.
    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Reset the image panel, before loading the new image
    imagePanel.reset();

    Raster r = loadImage(640, 480, DF2.format((float)(latArray[x][y]) / 100.0f), DF2.format((float)(lonArray[x][y]) / 100.0f), position[0], magFactor); 
    // A failed request keeps the image shown; loadImage has logged it.
    if (r != null)
    {
      int width = r.getWidth();
      int height = r.getHeight();
      BufferedImage rtoi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
      rtoi.setData(r);
      images[0] = rtoi;
      originalImage = rtoi;

      imagePanel.setImage(images[0]);
    }
    getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    System.err.println("Re-enabling mouse events");
    // Clicking is re-enabled only after the new image is displayed, or the request has failed.
    jelsf.enableClicking();
  }
}
