/*
 * Handle to a registered service: its properties and owning bundle.
 */
package org.osgi.framework;

public interface ServiceReference {

	Object getProperty(String key);

	Bundle getBundle();
}
