/*
 * Returned by registerService; gives the reference used to look the service up.
 */
package org.osgi.framework;

public interface ServiceRegistration {

	ServiceReference getReference();
}
