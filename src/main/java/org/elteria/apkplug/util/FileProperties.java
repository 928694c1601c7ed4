/*
 * Wraps a Properties table that is loaded from a file path when the object is built; reads and
 * edits change only the in-memory copy until commit() writes the whole table back over the file.
 * getLocalFile creates an empty file if none exists, and both loading and storing go through it.
 * Load and store errors are printed and swallowed, so callers get an empty or partial table rather
 * than an exception.
 */
package org.elteria.apkplug.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class FileProperties{

	Properties	properties = new Properties();
	String		fileName   = null;

	/**
	 * A path with no file yet gets an empty file created and starts with an empty table.
	 */
	public FileProperties(String fileName){
		this.fileName = fileName;
		properties.clear();
		properties = loadProperties(getLocalFile());
	}

	public boolean containsKey(String key){
		return properties.containsKey(key);
	}

	public String getProperty(String category){
		return properties.getProperty(category);
	}

	/**
	 * Returns the previous value for the key, or null if it had none.
	 */
	public Object setProperty(String category, String value){
		return properties.setProperty(category, value);
	}

	public void removeProperty(String key){
		properties.remove(key);
	}

	/**
	 * Overwrites the file with every entry now in memory, so keys removed through removeProperty
	 * leave the file only at this point.
	 */
	public void commit(){
		storeProperties(properties, getLocalFile());
	}

	/**
	 * If creation fails, the File is still returned; loadProperties then sees it does not exist
	 * and yields an empty table.
	 */
	private File getLocalFile(){
		File file = new File(fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Parses the bytes as .properties text; on a read error, whatever entries were parsed before
	 * it are returned.
	 */
	public static Properties loadProperties(byte[] data){
		Properties properties = new Properties();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try {
			properties.load(in);
			in.close();
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * A null or missing file gives an empty table; the stream is closed in finally even when load
	 * fails.
	 */
	public static Properties loadProperties(File file){
		Properties properties = new Properties();
		if (file != null && file.exists()) {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				properties.load(inStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return properties;
	}

	private void storeProperties(Properties properties, File file){
		if (file != null) {
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
				// With a null comment, store writes only its date header line before the entries.
				properties.store(outStream, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
