/*
 * Installs and removes plugin APKs. install first calls getInfoFromAPK, which checks the APK's
 * signature and builds a SimpleBundle from assets/plugin.properties. It then records the CRC32,
 * makes a folder named after the package beside the APK, picks one CPU ABI from the .so folders
 * the APK carries, and extracts plugin.properties and that ABI's .so files, flattened, into the
 * folder. unInstall removes the package's APK and its folder from the app's private bundles
 * directory.
 */
package org.elteria.apkplug.pluginmanager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.elteria.apkplug.util.FileProperties;
import org.elteria.apkplug.util.Log;
import org.elteria.apkplug.util.Utils;

public class Installer {

	/**
	 * Extra accepted signature for chekCertificate; it only matches when both it and the APK
	 * signature are non-empty and equal.
	 */
	String sigature;
	/**
	 * Device's primary ABI, read once when the class loads and normalised later by getMatchingCPU.
	 */
	static final String mycpu=Build.CPU_ABI;

	 /**
	  * Returns null if the APK info cannot be read, the package name does not resolve to one
	  * directory beside the APK, or the APK's files cannot be extracted.
	  */
	 SimpleBundle install(Context context, String apkFileName) {

		SimpleBundle bundle = getInfoFromAPK(apkFileName);

		if (bundle == null) {
			Log.i("DEX","install bundle getInfo error:"+apkFileName);
			return null;

		} else {
			bundle.crc32 = Utils.getCRC32(apkFileName);

			String parent = new File(apkFileName).getParent();
			File dir = new File(parent, bundle.getPackageName());
			// The package name comes from the APK's own properties, so a value such as "../x" or
			// "a/b" would resolve outside the APK's folder; canonical paths reject it. A bare file
			// name has no parent, so "." stands in for it.
			if (!isDirectChild(new File(parent == null ? "." : parent), dir)) {
				Log.i("DEX","install bundle package name error:"+apkFileName);
				return null;
			}
			if(!dir.exists())dir.mkdir();


			Log.i("DEX","cpu="+mycpu);
			// Example: an APK with lib/armeabi/ and lib/armeabi-v7a/ on an "arm64-v8a" device
			// gives "armeabi", because that ABI has no "v7".
			String cpu=getMatchingCPU(mycpu,getSupportedCPUs(apkFileName));

			boolean nativePlugin;
			try {
				// True only if at least one .so file was copied.
				nativePlugin=unZipPlugin(apkFileName,dir.getAbsolutePath(),cpu);
			} catch (IOException e) {
				// a partly extracted folder would pass as installed at the next boot
				Utils.deleteFile(dir.getAbsolutePath());
				Log.i("DEX","install bundle unzip error:"+apkFileName);
				return null;
			}
			bundle.setNativePlugin(nativePlugin);

			return bundle;
		}
	}

	/**
	 * 卸载插件,删除插件APK及其解压目录
	 * @param pkgName
	 * @return
	 */
	 boolean unInstall(Context context,String pkgName) {
		 // bundles dir
		 String apkPath=context.getDir("bundles", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
		 File apk = new File(apkPath+pkgName+".apk");
		 if(apk.exists()) apk.delete();

		// Empties the extracted folder, then the folder itself is deleted below; unInstall returns
		// true whatever the deletes did.
		Utils.deleteFile(apkPath + pkgName + File.separator);

		File del = new File(apkPath + pkgName+ File.separator);
		if (del.exists()){
			del.delete();
		}
		return true;
	}

	 //return null if the file is missing, the signature is not accepted, or no package name is declared.
	public SimpleBundle getInfoFromAPK(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			// IOException while reading the signature also yields null.
			String signature = Utils.getSignaturesFromApk(file);
			if(!chekCertificate(signature)){
				Log.i("DEX","signatures error");
				return null;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		Properties props = FileProperties.loadProperties(Utils.getBytesFromZip(fileName,"assets/plugin.properties"));
		SimpleBundle bundle = SimpleBundle.fromProperties(props);
		// An empty package name would leave no folder name and break SimpleBundle's package-based
		// equality.
		if (TextUtils.isEmpty(bundle.getPackageName())) {
			return null;
		}
		return bundle;
	}



	/**
	 * Canonical forms resolve "..", "." and links before the parent is compared; an IOException
	 * counts as not a child.
	 */
	private static boolean isDirectChild(File base, File child) {
		try {
			File p = child.getCanonicalFile().getParentFile();
			return p != null && p.equals(base.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	private boolean chekCertificate(String signature) {

		// Accepted if the signature equals either fixed value or the sigature field.
		boolean flag = "922d299ab019e5f6fcf2e1d3fd7ab177|".equals(signature) || "a82bacbceda4547975805facce1cebf5|".equals(signature)
				|| (!TextUtils.isEmpty(signature) && signature.equals(sigature));

		return flag;
	}

	/**
	 * 解压插件中的配置文件和匹配CPU的so库
	 * @param unZipfileName
	 * @param mDestPath
	 * @return
	 */
	public boolean unZipPlugin(String unZipfileName, String mDestPath,String cpu) throws IOException {
		boolean containSO = false;
		// Destination paths are built by plain concatenation, so a trailing slash is needed.
		if (!mDestPath.endsWith("/")) {
			mDestPath = mDestPath + "/";
		}
		ZipInputStream zipIn = null;
		ZipEntry zipEntry;
		byte[] buf = new byte[4096];
		int readedBytes;
		try {
			zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipfileName)));
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				if (!zipEntry.isDirectory()) {
					File temp = new File(zipEntry.getName());
					
					// Only the last path part and its immediate folder count, e.g.
					// "lib/armeabi-v7a/libfoo.so" with cpu "armeabi-v7a" is copied to
					// dest/libfoo.so.
					if(temp.getName().equals("plugin.properties")||(temp.getName().endsWith(".so")&&temp.getParentFile().getName().equals(cpu))){//只copy 配置文件和匹配CPU的so
					if (temp.getName().endsWith(".so")) containSO = true;
					// Folder structure is dropped, so entries with the same file name write the
					// same destination and the last one wins.
					File file = new File(mDestPath+temp.getName());
					if (!file.exists()) file.createNewFile();

					FileOutputStream fileOut = new FileOutputStream(file);
					try {
						// read stops at the end of the current entry, not the whole archive.
						while ((readedBytes = zipIn.read(buf)) > 0) {
							fileOut.write(buf, 0, readedBytes);
						}
					} finally {
						fileOut.close();
					}
					}
				}
			}
			zipIn.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so install can delete the partial folder.
			throw e;
		} finally {
			Utils.safeClose(zipIn);
		}

		return containSO;
	}
	/**
	 * 列出APK中so库所在的CPU ABI目录
	 */
	private List<String> getSupportedCPUs(String apkFile) {
		// Distinct folder names of .so entries in first-seen order; an IOException leaves the list
		// as read so far.
		List<String> cpu = new ArrayList<>(4);
		ZipInputStream zipIn = null;
		ZipEntry zipEntry;

		try {
			zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkFile)));

			while ((zipEntry = zipIn.getNextEntry()) != null) {

					File temp = new File(zipEntry.getName());
					if (temp.getName().endsWith(".so")){
						String c=temp.getParentFile().getName();
						if(!cpu.contains(c))cpu.add(c);
					}

				}

			zipIn.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (zipIn!=null){
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return cpu;
	}


	/**
	 * 获取一个匹配的CPU ABI
	 * @return
	 */
	private String getMatchingCPU(String mycpu,List<String> cpu){
		if(TextUtils.isEmpty(mycpu)){
			mycpu="armeabi";
		} else if(mycpu!=null){
			mycpu=mycpu.toLowerCase(Locale.US);
			// "armeabi-v7a" matches here; "x86_64" falls to the x86 branch.
			if(mycpu.contains("arm")&&mycpu.contains("v7")){
				mycpu="armeabi-v7a";
			}else if(mycpu.contains("mips")){
				mycpu="mips";
			}else if(mycpu.contains("intel")||mycpu.contains("x86")||mycpu.contains("pentium")){
				mycpu="x86";
			}else mycpu="armeabi";

		}
		// Fallback when the APK lacks the device ABI: "armeabi-v7a" if present, else "armeabi"
		// even when absent, in which case no .so is extracted.
		if(!cpu.contains(mycpu))mycpu=cpu.contains("armeabi-v7a")?"armeabi-v7a":"armeabi";
		return mycpu;
	}
}
