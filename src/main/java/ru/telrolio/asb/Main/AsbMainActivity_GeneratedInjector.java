/*
 * Hilt entry-point interface installed in the activity component; its single method lets the
 * component inject an AsbMainActivity instance.
 */
package ru.telrolio.asb.Main;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = AsbMainActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface AsbMainActivity_GeneratedInjector {
  void injectAsbMainActivity(AsbMainActivity asbMainActivity);
}
