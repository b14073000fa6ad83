/*
 * Declares an empty RemoteWebDriver subclass with no behaviour of its own.
 */
package Utils;

import org.openqa.selenium.remote.RemoteWebDriver;

public class NoneDriver extends RemoteWebDriver {
}
