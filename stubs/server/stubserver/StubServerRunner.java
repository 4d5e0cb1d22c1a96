/*
 * The runner of the tests and the start command: Robolectric's, with the stub server started before the
 * sandbox creates the Application of the manifest, so that the app's own start reaches its servers. The
 * stubserver package is left to the JVM's class loader: one server, with its routes and the requests it
 * received, serves every sandbox and the tests that read it.
 */
package stubserver;

import java.io.IOException;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public final class StubServerRunner extends RobolectricTestRunner {
    public StubServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServer.start();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.").build();
    }
}
