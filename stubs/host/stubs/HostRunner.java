/*
 * Host glue, not a test: Robolectric's runner for this app. The platform jar still holds a few
 * classes of Android's old org.apache.http; the sandbox leaves that package to Apache HttpClient 4.5,
 * which stands in for the legacy library the app was built against.
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Only classes under the org.apache.http. prefix are excluded, and every other package
        // keeps the stock runner's instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
