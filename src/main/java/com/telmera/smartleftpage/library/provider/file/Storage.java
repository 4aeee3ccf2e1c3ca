/*
 * Holds one storage root with its previous, current and changed free space in MB.
 */
package com.telmera.smartleftpage.library.provider.file;

import java.io.File;

public class Storage {
	
	public File filePath;
	public long lastAvailable;
	public long currentAvailable;
	public long gapAvailable;

}
