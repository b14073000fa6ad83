package Utils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Sets variables in this process's environment, so that System.getenv and the processes it
 * starts see them.
 */
public class EnvironmentVariablesHandler {

	@SuppressWarnings("unchecked")
	public static void setEnv(Map<String, String> newenv) throws Exception {
		try {
			// Only Windows keeps a case-insensitive copy; there both maps hold plain strings.
			Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
			Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
			theCaseInsensitiveEnvironmentField.setAccessible(true);
			Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
			theEnvironmentField.setAccessible(true);
			((Map<String, String>) theEnvironmentField.get(null)).putAll(newenv);
			((Map<String, String>) theCaseInsensitiveEnvironmentField.get(null)).putAll(newenv);
		} catch (NoSuchFieldException e) {
			// Elsewhere System.getenv() wraps a view over the environment that new processes copy.
			Map<String, String> env = System.getenv();
			Field field = env.getClass().getDeclaredField("m");
			field.setAccessible(true);
			((Map<String, String>) field.get(env)).putAll(newenv);
		}
	}
}
