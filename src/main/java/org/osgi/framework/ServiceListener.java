/*
 * Empty interface: a type with no methods to implement here.
 */
package org.osgi.framework;

public interface ServiceListener {
}
