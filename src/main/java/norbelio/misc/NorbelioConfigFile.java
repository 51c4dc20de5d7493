package norbelio.misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import norbelio.repository.TProject;

/**
 * Class used to maintain details about a file in the NorbelioConfig directory.
 */
public class NorbelioConfigFile implements Comparable<NorbelioConfigFile> {
	private String name;
	private String path;
	private TProject layer;
    /**
     * This is null unless the four-argument constructor got numLayers > 0. In that case every get
     * returns false and every set is ignored.
     */
    private boolean[] usedInLayer = null;


	public NorbelioConfigFile(String name, String path, TProject layer) {
		this.name = name;
		this.path = path;
		this.layer = layer;
	}
	
	public NorbelioConfigFile(String name, String path, TProject layer, int numLayers) {
		this.name = name;
		this.path = path;
		this.layer = layer;
        if(numLayers > 0)
        	usedInLayer = new boolean[numLayers];
	}

	public String getName() {
		return(name);
	}
	
	public String getPath() {
		return(path);
	}
	
	public TProject getLayer() {
		return(layer);
	}
	
    /**
     * An out-of-range layer number reads as false rather than throwing.
     */
    public boolean getUsedInLayer(int layerNum) {
    	if(usedInLayer != null && layerNum >= 0 && layerNum < usedInLayer.length)
    		return(usedInLayer[layerNum]);
    	else
    		return false;
    }
    
    public void setUsedInLayer(int layerNum, boolean used) {
    	if(usedInLayer != null && layerNum >= 0 && layerNum < usedInLayer.length) {
    		usedInLayer[layerNum] = used;
    	}
    }

	/*
	 * @param other The file to which this is compared.
	 * @return If less than zero this object is less than the specified object.
           zero if equal, and greater than zero if more.
	 */
	@Override
	public int compareTo(NorbelioConfigFile other) {
		// Only the name is compared, so the same file name in two layers compares as equal.
		return name.compareTo(other.name);
	}
	
	
	/**
	 * Read the first bytes of a file to determine the encoding, if present.
	 * Currently only UTF formats are recoginised.
	 * If no formatting byte are present, null is returned.
	 * @throws IOException
	 */
	public static String getEncoding(String path) throws IOException
	{
		InputStream is = new FileInputStream(path);
		byte[] bom = new byte[4];
		is.read(bom);
		is.close();
		// Bytes are signed in Java, so a raw -17 becomes 239.
		int b0 = bom[0] < 0 ? 256 + bom[0] : bom[0];
		int b1 = bom[1] < 0 ? 256 + bom[1] : bom[1];
		int b2 = bom[2] < 0 ? 256 + bom[2] : bom[2];
		
		
		// These are the UTF-8 byte-order mark; the two UTF-16 marks differ only in byte order.
		if (b0 == 239 && b1 == 187 && b2 == 191)
			return "UTF-8";
		if (b0 == 254 && b1 == 255)
			return "UTF-16";
		else if (b0 == 255 && b1 == 254)
			return "UTF-16";
		return null;
	}

	@Override
	public String toString() {
		return name + "(" + layer + ")";
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLayer(TProject layer) {
		this.layer = layer;
	}

}
