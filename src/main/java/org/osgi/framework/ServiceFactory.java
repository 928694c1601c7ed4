/*
 * Declares no methods, so it works only as a type.
 */
package org.osgi.framework;

public interface ServiceFactory {
}
