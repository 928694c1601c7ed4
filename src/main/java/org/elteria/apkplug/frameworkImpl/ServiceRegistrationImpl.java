/*
 * Holds one registered service: its bundle, id, implementation object and property map. The
 * constructor also builds a ServiceReferenceImpl that points back at this registration and answers
 * property lookups from the map. The factory argument is not kept.
 */
package org.elteria.apkplug.frameworkImpl;

import java.util.HashMap;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ServiceRegistrationImpl  implements ServiceRegistration {
	Bundle bundle = null;
	long id;
	Object serviceImpl;
	HashMap<String, Object> properties = new HashMap<String, Object>();
	ServiceReference serviceReference = null;
	public void setServiceImpl(Object service){
		this.serviceImpl = service;
	}
	@Override
	public ServiceReference getReference()
	{
		return serviceReference;
	}
	public ServiceRegistrationImpl(BundleFactory factory, Bundle bundle, long registrationID) {
		this.bundle = bundle;
		this.id = registrationID;
		this.serviceReference = new ServiceReferenceImpl(this,bundle);
	}
	public void setProperties(HashMap<String, Object> properties)
	{
		// The map passed in replaces the existing one, so later changes made by the caller show
		// through getProperty.
		this.properties = properties;
	}
	public void unregister()
	{
	}
	Object getProperty(String key){
		return properties.get(key);
	}
	String[] getPropertyKeys(){
		// Keys are copied in the map's iteration order, and an empty map gives an empty array.
		Set<String> keys = properties.keySet();
		String[] keysString = new String[keys.size()];
		keys.toArray(keysString);
		return keysString;
	}
	Bundle[] getUsingBundles(){
		return null;
	}
}
