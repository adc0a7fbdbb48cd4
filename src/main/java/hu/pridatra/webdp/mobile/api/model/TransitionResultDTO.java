package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Outcome of a transition; every field is null until set, so an empty result carries nothing.
 */
public class TransitionResultDTO implements Serializable {

    /**
     * The saved entity as a property map.
     */
    private Map<String, Object> data;
    private List<ValidationResultDTO> validationResults;
    private List<TransitionExecutionRequestDTO> transitionExecutionRequestDTO;

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<ValidationResultDTO> getValidationResults() {
        return validationResults;
    }

    public void setValidationResults(List<ValidationResultDTO> validationResults) {
        this.validationResults = validationResults;
    }

    public List<TransitionExecutionRequestDTO> getTransitionExecutionRequestDTO() {
        return transitionExecutionRequestDTO;
    }

    public void setTransitionExecutionRequestDTO(List<TransitionExecutionRequestDTO> transitionExecutionRequestDTO) {
        this.transitionExecutionRequestDTO = transitionExecutionRequestDTO;
    }
}
