/*
 * Empty marker type: declares no methods for implementers to provide.
 */
package org.osgi.framework;

public interface FrameworkListener {
}
