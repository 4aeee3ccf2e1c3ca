/*
 * Receives a finished search's files (null if it failed outright) and any caught exception.
 */
package com.telmera.smartleftpage.library.provider.file;

import java.io.File;
import java.util.ArrayList;

public interface ISearchFiles {
	public void onResult(ArrayList<File> temp, Exception e);
}
