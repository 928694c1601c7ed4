/*
 * Static helpers for a plugin loader, sharing no state: they build and parse ">package>class"
 * intent categories, remove cached view constructors from LayoutInflater by class loader, read
 * streams and zip entries into byte arrays, compute MD5 and CRC32 values, and extract signer
 * fingerprints from installed packages or APK files. For APK signatures, getSignatures reads an
 * entry through loadCertificates, then hashes each certificate with getMD5, which hex-encodes
 * through toCharsString. The file helpers unpack, copy and recursively delete files, mostly
 * reporting failure by printing the stack trace and returning null, 0, false or an empty result
 * rather than throwing.
 */
package org.elteria.apkplug.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.view.LayoutInflater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

	/**
	 * 生成插件 activity 或 service 的分类字符串，格式为 ">包名>类名"
	 */
	public static String makeCategory(String packageName, String classname) {
		return ">" + packageName + ">" + classname;
	}

	/**
	 * Returns the parse of the first category starting with '>', after dropping that marker; for
	 * example ">com.a>com.a.Main" from makeCategory yields {"com.a", "com.a.Main"}. Later
	 * categories are not tried, even if that parse returns null, and an intent with no categories
	 * returns null.
	 */
	public static String[] resolvePluginCategory(Intent paramIntent) {
		if (paramIntent.getCategories() != null) {
			for (String category : paramIntent.getCategories()) {
				if (!TextUtils.isEmpty(category) && category.charAt(0) == '>') {
					return parseCategory(category.substring(1));
				}
			}
		}
		return null;
	}

	public static String[] parseCategory(String categoryString) {
		String[] packageAndClass = null;
		if (!TextUtils.isEmpty(categoryString)) {
			// String.split drops trailing empty pieces, so "com.a>" yields one element and becomes
			// null, while "a>b>c" keeps all three elements.
			packageAndClass = categoryString.split(">");
			if (packageAndClass == null || packageAndClass.length < 2)
				packageAndClass = null;
		}
		return packageAndClass;
	}

	public static boolean isDevMode(){
		try {
			// True only when the class resolves and its defining loader is the same loader that
			// loaded Utils; a missing class prints the trace and gives false.
			if(Class.forName("org.elteria.apkplugin.dev.DevMode").getClassLoader() == Utils.class.getClassLoader()){
				return true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 清楚layoutinflater里面的缓存，不能保证任何机型上都生效，谨慎使用
	 */
	@SuppressWarnings({ "rawtypes" })
	public static void clearLayoutCache(int loaderHashCode) {
		// Removes every entry of LayoutInflater's private static constructor cache whose declaring
		// class came from a loader with the given hash, so views from that loader are not built
		// from cached constructors. A null loader is skipped, and any reflection or runtime
		// failure is printed and ignored.
		try {
			Field constructorMap = LayoutInflater.class
					.getDeclaredField("sConstructorMap");
			constructorMap.setAccessible(true);
			HashMap constructors = (HashMap) constructorMap.get(null);
			List<String> deleteKeys = new ArrayList<String>();
			for (Object key : constructors.keySet()) {
				Constructor constructor = (Constructor) constructors
						.get((String) key);
				ClassLoader ld = constructor.getDeclaringClass()
						.getClassLoader();
				if (ld != null && ld.hashCode() == loaderHashCode) {
					deleteKeys.add((String) key);
					Log.i("delete view " + key);
				}
			}
			// Keys are removed only after the scan, because removing them while iterating the key
			// set would throw ConcurrentModificationException.
			for (String key : deleteKeys) {
				constructors.remove(key);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null stream gives null. An IOException before any byte arrives also gives null, while one
	 * after some bytes gives the bytes read so far.
	 */
	public static byte[] inputStreamToBytes(InputStream is) {
		byte[] data = null;
		if (is != null) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int len = 0;
			long size = 0;
			try {
				while ((len = is.read(buffer, 0, buffer.length)) > 0) {
					outStream.write(buffer, 0, len);
					size += len;
				}
			} catch (IOException e) {
				if (size == 0)
					return data;
			}
			data = outStream.toByteArray();
		}
		return data;
	}

	public static int parseInt(String numStr, int nDefault) {
		int ret = nDefault;
		try {
			// Any RuntimeException, including NumberFormatException for null or "12x", leaves the
			// default, so parseInt("12x", 7) returns 7.
			ret = Integer.parseInt(numStr);
		} catch (RuntimeException e) {

		}
		return ret;
	}

	public static long getMD5(String str) {
		long id = -1;
		try {
			java.security.MessageDigest alga = java.security.MessageDigest
					.getInstance("MD5");
			alga.reset();
			alga.update(str.getBytes());
			byte[] b = alga.digest();
			// Places digest byte i at bit offset 8*i for the first eight bytes. The method returns
			// -1 if anything throws, including a null str.
			id = ((long) b[0]) | (b[1] << 8) | (b[2] << 16) | (b[3] << 24)
					| (((long) b[4]) << 32) | (((long) b[5]) << 40)
					| (((long) b[6]) << 48) | (((long) b[7]) << 56);

		} catch (Exception e) {

		}
		return id;
	}

	/**
	 * Yields the 32-character lowercase hex digest, or null if MD5 is unavailable.
	 */
	public static String getMD5(byte[] data) {
		String result = null;
		MessageDigest alga;
		try {
			alga = java.security.MessageDigest.getInstance("MD5");
			alga.reset();
			alga.update(data);
			result = toCharsString(alga.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getMD5FromFile(String fileName) {
		MessageDigest alga;
		String result = null;
		FileInputStream fin;
		try {
			fin = new FileInputStream(fileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return result;
		}
		// The stream is read in 1 KB chunks, and the finally block closes it on every path after a
		// successful open; an open or read failure returns null.
		try {
			alga = java.security.MessageDigest.getInstance("MD5");
			alga.reset();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = fin.read(buffer)) > 0) {
				alga.update(buffer, 0, len);
			}
			result = toCharsString(alga.digest());
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the CRC32 of the whole file, or 0 when the file cannot be opened or read, which a
	 * caller cannot tell apart from a real checksum of 0.
	 */
	public static long getCRC32(String fileName) {
		long result = 0;
		FileInputStream fin;
		try {
			fin = new FileInputStream(fileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return result;
		}

		CRC32 crc32 = new CRC32();
		try {
			crc32.reset();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = fin.read(buffer)) > 0) {
				crc32.update(buffer, 0, len);
			}
			result = crc32.getValue();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds the MD5 hex of each signing certificate followed by "|", so two signatures give
	 * "h1|h2|". It returns null for an unknown package or a package with no signatures.
	 */
	public static String getPackageSignature(Context ctx, String packagename) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(packagename,
					PackageManager.GET_SIGNATURES);
			if (pinfo == null || pinfo.signatures == null
					|| pinfo.signatures.length <= 0)
				return null;
			StringBuffer sb = new StringBuffer();
			for (Signature signature : pinfo.signatures) {
				String sin = getMD5(signature.toByteArray());
				sb.append(sin + "|");
			}
			return sb.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getSignaturesFromApk(File apkFile) throws IOException {
		// The signers of the APK are taken from the certificates attached to its manifest entry.
		return getSignatures(apkFile, "AndroidManifest.xml");
	}

	public static void safeClose(Closeable io) {
		if (null != io) {
			try {
				io.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any failure, including a missing entry, is swallowed and yields whatever was appended so
	 * far, often the empty string. The jar is closed on every path.
	 */
	public static String getSignatures(File file, String filename)
			throws IOException {

		StringBuffer sb = new StringBuffer();
		JarFile jarFile = new JarFile(file);
		try {
			JarEntry je = jarFile.getJarEntry(filename);
			byte[] readBuffer = new byte[8192];
			Certificate[] certs = Utils.loadCertificates(jarFile, je,
					readBuffer);
			if (certs != null) {
				for (Certificate c : certs) {
					String sig = Utils.getMD5(c.getEncoded());
					sb.append(sig + "|");
				}

			}
		} catch (Exception e) {
		} finally {
			safeClose(jarFile);
		}
		return sb.toString();
	}

	private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
			byte[] readBuffer) {
		Certificate[] certificates = null;
		try {
			// The caller supplies readBuffer so repeated calls can reuse it; on IOException the
			// method returns null.
			InputStream is = jarFile.getInputStream(je);
			// the entry must be read fully before its certificates are available
			while (is.read(readBuffer, 0, readBuffer.length) != -1) {
			}
			is.close();
			if (je != null) {
				certificates = je.getCertificates();
			}
		} catch (IOException e) {
		}
		return certificates;
	}

	/**
	 * Returns an empty array when the archive cannot be opened or the entry is absent, and partial
	 * bytes if reading fails midway.
	 */
	public static byte[] getBytesFromZip(String apkfile, String fileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JarFile jar = null;
		try {
			jar = new JarFile(apkfile);
			JarEntry entry = jar.getJarEntry(fileName);
			if (entry != null) {
				byte[] bytes = new byte[4096];
				InputStream stream = jar.getInputStream(entry);
				while (true) {
					int chunkSize = stream.read(bytes, 0, bytes.length);
					if (chunkSize == -1) {
						break;
					}
					baos.write(bytes, 0, chunkSize);
				}
				if (stream != null)
					stream.close();
			}
		} catch (IOException e) {

		} finally {
			// closing the archive also closes the entry stream
			safeClose(jar);
		}
		return baos.toByteArray();
	}

	public static byte[] getBytesFromZip(InputStream srcInputStream,
			String destFileName) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(
					srcInputStream));
			ZipEntry zipEntry;

			// Only the first entry whose name equals destFileName exactly is copied; scanning
			// stops there, and if no entry matches the result is empty.
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				if (zipEntry.getName().equals(destFileName)) {
					int readedBytes;
					while ((readedBytes = zipIn.read(buf)) > 0) {
						byteOut.write(buf, 0, readedBytes);
					}
					break;
				}
			}
			zipIn.closeEntry();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteOut.toByteArray();
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, into a buffer of 2N chars;
	 * for example 0xA5 becomes "a5".
	 */
	private static String toCharsString(byte[] sigBytes) {
		final int N = sigBytes.length;
		final char[] text = new char[N << 1];

		for (int j = 0; j < N; j++) {
			final byte v = sigBytes[j];
			final int d = (v >> 4) & 0xf;
			text[j << 1] = (char) (d >= 10 ? 'a' + d - 10 : '0' + d);
			final int di = v & 0xf;
			text[(j << 1) + 1] = (char) (di >= 10 ? 'a' + di - 10 : '0' + di);
		}

		return new String(text);
	}

	public static void unZip(String srcZipfileName, String mDestPath) {
		unZip(srcZipfileName, mDestPath, null);
	}

	public static void unZip(String srcZipfileName, String mDestPath,
			FileFilter fileFilter) {

		// The trailing "/" makes each entry name append as a child path, and the containment check
		// below compares against the canonical destination plus a separator.
		if (!mDestPath.endsWith("/")) {
			mDestPath += "/";
		}
		byte[] buffer = new byte[4096];
		ZipInputStream zinstream = null;
		try {
			zinstream = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(srcZipfileName)));

			ZipEntry zipEntry = null;

			while ((zipEntry = zinstream.getNextEntry()) != null) {

				File file = new File(mDestPath + zipEntry.getName());

				// skip entries that would land outside the destination directory
				if (!file.getCanonicalPath().startsWith(
						new File(mDestPath).getCanonicalPath() + File.separator)) {
					zinstream.closeEntry();
					continue;
				}

				// Directory entries are created whatever the filter says; only regular files are
				// passed to fileFilter, as the File that would be written.
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (fileFilter == null
							|| fileFilter.accept(file)) {
						// 看一下父目录是否存在，不存在整一个
						if (!parent.exists()) {
							parent.mkdirs();
						}
						// An existing file at that path is overwritten, and the entry's bytes are
						// streamed until read returns 0 or less.
						FileOutputStream fos = new FileOutputStream(file);
						try {
							int readedBytes;
							while ((readedBytes = zinstream.read(buffer)) > 0) {
								fos.write(buffer, 0, readedBytes);
							}
						} finally {
							fos.close();
						}
					}
				}

				zinstream.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			safeClose(zinstream);
		}

	}

	/**
	 * Deletes the contents depth-first before the directory itself, since File.delete fails on a
	 * non-empty directory. It returns true whether or not any delete succeeds.
	 */
	public static boolean deleteFile(String delpath) {

		File file = new File(delpath);
		// 当且仅当此抽象路径名表示的文件存在且 是一个目录时，返回 true
		if (!file.isDirectory()) {
			file.delete();
		} else if (file.isDirectory()) {
			String[] filelist = file.list();
			for (int i = 0; i < filelist.length; i++) {
				File delfile = new File(delpath + File.separator + filelist[i]);
				if (!delfile.isDirectory()) {
					delfile.delete();
				} else if (delfile.isDirectory()) {
					deleteFile(delpath + File.separator + filelist[i]);
				}
			}
			file.delete();
		}
		return true;
	}

	public static long getFreeSpace(Context ctx) {
		// Gives the free bytes on the partition holding the app's internal files directory.
		return ctx.getFilesDir().getFreeSpace();
	}

	/**
	 * Both streams are closed in the finally block, so the caller hands over ownership of is even
	 * when the copy fails.
	 */
	public static void copy(InputStream is, File outputFile) throws IOException {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outputFile));
			byte[] b = new byte[4096];
			int len = -1;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null)
				os.close();
		}
	}
	
	/**
	 * Returns false if the input does not exist or the output cannot be created or written, and
	 * true only after the whole copy finishes.
	 */
	public static boolean copy(File inputFile, File outputFile){
		boolean success = false;
		if (inputFile.exists()) {// 判断文件的路径是否存在
			if (!outputFile.exists()) {
				try {
					outputFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return success;
				}
			}
			try {
				copy(new FileInputStream(inputFile), outputFile);
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}




	/**
	 * 获取版本号的主版本，如"1.1.1", 主版本为"1"
	 */
	public static String getMainVersion(String version) {
		// Input without a dot gives an empty string, so "2" returns "" while "1.1.1" returns "1".
		if (isEmpty(version)) {
			return "";
		}
		int begin = version.indexOf(".");
		if (begin == -1) {
			return "";
		}
		return version.substring(0, begin);
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
