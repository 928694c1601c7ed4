package org.elteria.apkplug.testplugin;

/**
 * The class that the test plugin exports (Export-Service) and registers as a service.
 */
public class Greeting {
}
