package com.alnedor.amelia_admin_client;

import java.io.File;

/**
 * Class that represents an item to upload in a multi-part POST call.
 *
 */
public class BinaryPart {
	/**
	 * The name of the file to upload
	 */
	public String filename;
	/**
	 * The type (content-type) of the file to upload
	 */
	public String type;
	/**
	 * The file to upload
	 */
	public File theFile;
	
	/**
	 * Creates a new object
	 * @param filename
	 * @param type
	 * @param theFile
	 */
	public BinaryPart(String filename, String type, File theFile) {
		// filename becomes the part's file name. type goes to ContentType.create, so it must be a
		// bare MIME type like "image/png", since ";" is rejected.
		this.filename = filename;
		this.type = type;
		this.theFile = theFile;
	}
	
	/**
	 * Creates a new, empty object.
	 */
	public BinaryPart() {
		
	}
}
