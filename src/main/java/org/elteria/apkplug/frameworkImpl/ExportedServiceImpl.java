/*
 * Holds, without setters, an exported service name and the bundle whose Export-Service header
 * declared it.
 */
package org.elteria.apkplug.frameworkImpl;

import org.osgi.framework.Bundle;
import org.elteria.apkplug.framework.ExportedService;

/**
 * 导出服务的对象
 *
 */
public class ExportedServiceImpl implements ExportedService {
	private String name;
	private Bundle owner;
	ExportedServiceImpl(String name, Bundle bundle){
		this.name = name;
		this.owner = bundle;
	}

	public String getName() {
		return name;
	}

	@Override
	public Bundle getOwner() {
		return owner;
	}

}
