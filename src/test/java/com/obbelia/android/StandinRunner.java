package com.obbelia.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Test runner: Robolectric, but org.apache.http classes come from httpclient 4.5.x
 * (android-all's partial copies otherwise break DefaultHttpClient over https; the pom also
 * puts httpcore/httpclient before android-all on the class path).
 * The payment server stand-in (package standin) is loaded once for the whole JVM, so it binds
 * its ports once. Use it with @RunWith(StandinRunner.class). The class entry keeps this runner's sandbox apart from
 * a plain RobolectricTestRunner's: Robolectric's sandbox cache key ignores package entries.
 */
public class StandinRunner extends RobolectricTestRunner
{
  public StandinRunner(Class<?> testClass) throws InitializationError
  {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
  {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http")
        .doNotAcquirePackage("standin")
        .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
        .build();
  }
}
