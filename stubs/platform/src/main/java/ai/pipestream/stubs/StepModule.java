// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;

/**
 * One pipeline step's processing, as a module's PipeStepProcessorService would run it. The same
 * code serves the module's ProcessData (called by the engine stand-in) and its test door.
 */
@FunctionalInterface
public interface StepModule {

    ProcessDataResponse process(ProcessDataRequest request);
}
