package ai.pipestream.module.runtime.work;

import ai.pipestream.module.work.v1.ModuleWorkServiceGrpc;

/**
 * Supplies the {@link #stub()} the module worker uses to reach the engine's module work service.
 *
 * <p>Call {@link #reconnect()} after the engine connection is known broken to rebuild it.
 */
public interface ModuleWorkEngineClient {

    /**
     * Stub for the engine's module work service; the one returned may differ after reconnect().
     */
    ModuleWorkServiceGrpc.ModuleWorkServiceStub stub();

    void reconnect();
}
