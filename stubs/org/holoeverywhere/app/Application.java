/*
 * Stand-in for HoloEverywhere's Application (the library cannot run on the JVM host): the
 * platform Application.
 */
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
