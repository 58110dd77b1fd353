/*
 * Supplies service proxies for the applet. The only service it provides is CmsService, built on
 * first request for the host in EditorApplet.user and then cached statically; any other class, and
 * every external lookup, gets null.
 */
package no.cylatra.editor.applet;

import no.cylatra.brap.client.ServiceProxyFactory;
import no.cylatra.remoting.services.CmsService;
import no.cylatra.remoting.services.TornadoServiceLoader;

public class AppletServiceLoader implements TornadoServiceLoader {

	private static CmsService cmsService;
	
	public <S> S load(Class<S> serviceClass) {
		if (serviceClass.equals(CmsService.class)) {
			if (cmsService == null) {
				cmsService = (CmsService)ServiceProxyFactory.createProxy(CmsService.class, "http://" + EditorApplet.user.getHost() + "/remoting/CmsService", EditorApplet.user);
			}
			return (S)cmsService;
		}
		return null;
	}

	public <S> S loadExternal(Class<S> serviceClass) {
		return null;
	}

}
