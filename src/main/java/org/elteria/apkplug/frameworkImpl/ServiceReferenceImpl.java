package org.elteria.apkplug.frameworkImpl;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class ServiceReferenceImpl implements ServiceReference{
	Bundle bundle;
	@Override
	public Object getProperty(String key) {
		return registration.getProperty(key);
	}

	public String[] getPropertyKeys() {
		return registration.getPropertyKeys();
	}

	@Override
	public Bundle getBundle() {
		return bundle;
	}

	public Bundle[] getUsingBundles() {
		return registration.getUsingBundles();
	}

	/**
	 * This overloads rather than overrides Object.equals, so equals(Object) and collections still
	 * use identity. Two references are equal here only when they share one registration.
	 */
	final public boolean equals(ServiceReferenceImpl reference) {
		return this.registration == reference.registration;
	}
	ServiceRegistrationImpl registration;
	public ServiceReferenceImpl(ServiceRegistrationImpl registration, Bundle bundle) {
		this.bundle = bundle;
		this.registration = registration;
	}
	/**
	 * Uses the hash code of the registration's reference, or the identity
	 * hash code when that reference is this object; 0 when there is none.
	 */
	@Override
	public final int hashCode() {
		if(registration.getReference()!=null){
			if(registration.getReference()!=this){
				return registration.getReference().hashCode();
		}else{
			return super.hashCode();
		}}
		return 0;
	}
	/**
	 * Returns the registered classes this service reference refers to,
	 * taken from the "Object-Class" property.
	 */
	@Override
	public final String toString() {
		// A missing or non-String[] "Object-Class" property throws here. For example {"a.B","c.D"}
		// gives "[a.B, c.D]".
		String[] ocs = (String[]) getProperty("Object-Class");
		String s = "[";
		for (int i = 0; i < ocs.length; i++) {
			s = s + ocs[i];
			if (i < ocs.length - 1) {
				s += ", ";
			}
		}
		return s + "]";
	}
}
