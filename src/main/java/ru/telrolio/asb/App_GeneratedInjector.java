/*
 * Hook through which the singleton component injects App's fields.
 */
package ru.telrolio.asb;

public interface App_GeneratedInjector {
  void injectApp(App app);
}
