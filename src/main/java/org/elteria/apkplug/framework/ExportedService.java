package org.elteria.apkplug.framework;

import org.osgi.framework.Bundle;

/**
 * A class name that a bundle shares through its Export-Service header.
 */
public interface ExportedService {

	/**
	 * The class name as listed in Export-Service.
	 */
	String getName();

	Bundle getOwner();
}
