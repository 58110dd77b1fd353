package no.cylatra.brap.client;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Remote calls over HTTP. Each call is POSTed to the service's URL as serialized objects: the
 * method's name, its parameter types, the arguments and the credentials. The answer holds what
 * the server threw (or null) and then the result.
 */
public class ServiceProxyFactory {

	public static Object createProxy(final Class serviceInterface, final String url, final Serializable credentials) {
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] { serviceInterface }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
				ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
				out.writeObject(method.getName());
				out.writeObject(method.getParameterTypes());
				out.writeObject(args);
				out.writeObject(credentials);
				out.close();

				ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
				try {
					Throwable thrown = (Throwable)in.readObject();
					if (thrown != null) {
						throw thrown;
					}
					return in.readObject();
				} finally {
					in.close();
				}
			}
		});
	}
}
