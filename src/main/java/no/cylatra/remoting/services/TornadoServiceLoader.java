package no.cylatra.remoting.services;

/**
 * Makes the proxies of the remote services. The implementation is registered in
 * META-INF/services.
 */
public interface TornadoServiceLoader {

	public <S> S load(Class<S> serviceClass);

	public <S> S loadExternal(Class<S> serviceClass);
}
