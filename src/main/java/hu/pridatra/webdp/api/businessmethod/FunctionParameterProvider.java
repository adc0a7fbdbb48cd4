package hu.pridatra.webdp.api.businessmethod;

import hu.pridatra.webdp.model.statemachine.config.Function;

import java.io.Serializable;

/**
 * The nested listener is Serializable, so implementations should hold only serializable state.
 * Both callbacks receive the Function, so one listener can tell several functions apart.
 */
public interface FunctionParameterProvider {
    /**
     * The interface of post function parameter listener.
     */
    public interface PostFunctionParametersProvidedListener extends Serializable {
        /**
         * Invoked because post function parameters are provided.
         *
         * @param f the provided post function
         */
        public void provided(Function f);

        /**
         * Invoked because the parameter provider process is cancelled.
         *
         * @param f the function, of which is tried to parameterize
         */
        public void cancel(Function f);
    }

    /**
     * Add a post function parameters provided listener.
     *
     * @param parametersProvidedListener the listener
     */
    public void addPostFunctionParametersProvidedListener(PostFunctionParametersProvidedListener parametersProvidedListener);
}
