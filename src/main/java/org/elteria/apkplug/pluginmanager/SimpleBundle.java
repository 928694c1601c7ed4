/*
 * Holds one plugin's metadata as string properties and exposes them through typed getters.
 * Instances come from fromProperties or fromJSON; both also copy every non-null value into a
 * String map that getHeaders returns. Bundle methods with no backing data return null, false or do
 * nothing. Equality and hashing use the package name when it is set, so two bundles of one package
 * count as one whatever their version.
 */
package org.elteria.apkplug.pluginmanager;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.elteria.apkplug.util.Utils;

public class SimpleBundle implements Bundle {
    /**
     * Checksum of the APK file, set by Installer.install.
     */
    public long crc32;
    /**
     * Default state 1; no method here changes it.
     */
    public int state=1;
    Properties properties=new Properties();
    /**
     * String copy of the properties; getHeaders hands out this live map, not a copy.
     */
    private HashMap<String,String> extraProperties=new HashMap<String,String>();
    private boolean nativePlugin;

    public int getMinFrameworkVersion(){
        // -1 is the fallback passed to Utils.parseInt when the key is missing or unreadable.
        return Utils.parseInt(properties.getProperty("Framework-Version"),-1);
    }

    public int getMinHostAppVersion(){
        return Utils.parseInt(properties.getProperty("Host-Version"),-1);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public HashMap<String, String> getHeaders() {
        return extraProperties;
    }

    public String getName(){
        return properties.getProperty("Bundle-Name");
    }

    @Override
    public String getPackageName() {
        return properties.getProperty("Bundle-PackageName");
    }

    public String getMainActivity() {
        return properties.getProperty("Bundle-MainActivity");
    }

    @Override
    public String getVersion(){
        return properties.getProperty("Bundle-Version");
    }

    public String getLocation(){
        return properties.getProperty("Bundle-Location");
    }

    @Override
    public PackageInfo getPackageInfo() {
        return null;
    }

    public Bitmap getBundleIcon() {
        return null;
    }

    public X509Certificate getCertigicate(){
        return null;
    }

    public ServiceReference[] getRegisteredServices() {
        return null;
    }

    public ServiceReference[] getServicesInUse(){
        return null;
    }

    public boolean hasPermission(Object permission) {
        return false;
    }

    public String getExportService() {
        return properties.getProperty("Export-Service");
    }
    public String getImportService() {
        return properties.getProperty("Import-Service");
    }

    public long getSize(){
        String len=properties.getProperty("Bundle-Size");
        // Missing or empty gives 0; a non-numeric value throws NumberFormatException.
        return TextUtils.isEmpty(len)?0:Long.parseLong(len);
    }

    @Override
    public int getVersionCode() {
        return Utils.parseInt(properties.getProperty("Bundle-VersionCode"),0);
    }

    @Override
    public BundleContext getBundleContext() {
        return null;
    }

    @Override
    public ClassLoader getClassLoader() {
        return null;
    }

    @Override
    public String updateUrl() {
        return properties.getProperty("Bundle-UpdateUrl");
    }

    public boolean autoStartup() {
        // Only the exact String "true" counts, so "TRUE" or "1" give false.
        return "true".equals(properties.get("Bundle-AutoStartup"));
    }

    public boolean coldStartup() {
        return "true".equals(properties.get("Bundle-ColdStartup"));
    }

    public int autoInstallLevel() {
        // Non-String or missing values give 0; a non-numeric String throws NumberFormatException.
        Object c=properties.get("Bundle-InstallLevel");
        if(c instanceof String)return Integer.parseInt(c.toString());
        return 0;
    }

    @Override
    public int hashCode() {
        // Matches equals: the package name's hash when set, otherwise identity.
        return !TextUtils.isEmpty(getPackageName())?getPackageName().hashCode():super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Any Bundle with the same package name is equal, whatever its version. Without one, as in
        // hashCode, identity is used.
        return o instanceof Bundle&&!TextUtils.isEmpty(getPackageName())?getPackageName().equals(((Bundle)o).getPackageName()):super.equals(o);
    }

    /**
     * load from a json object
     * @param json
     * @return
     */
    static SimpleBundle fromJSON(JSONObject json) {
        SimpleBundle b =new SimpleBundle();
        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Nested objects and arrays are stored as their JSON text, and JSONObject.NULL as
                // the text "null".
                Object o = json.get(key);
                if (o != null) {
                    b.properties.put(key, o.toString());
                    b.extraProperties.put(key,o.toString());
                }
            }
        } catch (JSONException e) {
            // Parsing stops here and the keys read so far are kept.
            e.printStackTrace();
        }

        return b;
    }


    static SimpleBundle fromProperties(Properties p) {
        SimpleBundle b = new SimpleBundle();
        // Keeps the caller's Properties object itself, so later changes to it show in the getters
        // but not in the header map.
        b.properties = p;
        Set<Object> objects=p.keySet();
        for(Object item:objects){
            Object o = p.get(item);
            if (o != null) {
                // Keys must be Strings; any other key type fails this cast.
                b.extraProperties.put((String) item,p.get(item).toString());
            }
        }
        return b;
    }

    public boolean isNativePlugin() {
        return nativePlugin;
    }

    public void setNativePlugin(boolean nativePlugin) {
        // Set by Installer from whether unZipPlugin copied any .so file.
        this.nativePlugin = nativePlugin;
    }
}
