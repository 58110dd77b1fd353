/*
 * Shares one CmsService proxy, made at class load by the first registered TornadoServiceLoader.
 */
package no.cylatra.remoting.services;

import java.util.ServiceLoader;

public class Service {

	public static CmsService tornado = ServiceLoader.load(TornadoServiceLoader.class, Service.class.getClassLoader()).iterator().next().load(CmsService.class);
}
