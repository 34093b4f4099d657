/*
 * Stand-in for a launch configuration working copy of the IDE's launch manager, which needs the
 * IDE's running platform: its attributes are kept in a map, and getAttribute gives the default
 * for a missing one.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class LaunchConfigurationStandIn {
	public static ILaunchConfigurationWorkingCopy create() {
		Map<String, Object> attributes = new HashMap<>();
		return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(
				ILaunchConfigurationWorkingCopy.class.getClassLoader(),
				new Class<?>[] {ILaunchConfigurationWorkingCopy.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute": //$NON-NLS-1$
						return attributes.getOrDefault(args[0], args[1]);
					case "setAttribute": //$NON-NLS-1$
						// Null is stored here; the platform's working copy removes the attribute
						// instead.
						return attributes.put((String) args[0], args[1]);
					case "getAttributes": //$NON-NLS-1$
						return new HashMap<>(attributes);
					case "hashCode": //$NON-NLS-1$
						return System.identityHashCode(proxy);
					case "equals": //$NON-NLS-1$
						return proxy == args[0];
					case "toString": //$NON-NLS-1$
						return attributes.toString();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
