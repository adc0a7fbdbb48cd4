package hu.pridatra.webdp.api.eod;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.user.User;

import java.util.List;

/**
 * Transfer bean implementation for job parameters.
 * Holds the method execution context and the job name for the end of day service.
 */
public class JobExecutionContext {

    /**
     * Defaults to a system-user context, so a job started without a caller-supplied context still
     * saves its log as the system user.
     */
    private MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);

    /**
     * The name of the job.
     */
    private String jobName;

    public MethodExecutionContext getMethodExecutionContext() {
        return methodExecutionContext;
    }

    public void setMethodExecutionContext(MethodExecutionContext methodExecutionContext) {
        this.methodExecutionContext = methodExecutionContext;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Validates the job parameters.
     * @return the error messages
     */
    public List<String> getValidationMessages() {
        List<String> validationMessages = Lists.newArrayList();
        // Only the presence of the job name is checked; an empty name passes.
        if (jobName == null) {
            validationMessages.add("Job name is missing");
        }
        return validationMessages;
    }

    /**
     * Returns the usage description of the job parameters.
     * @return the usage message
     */
    public String usage() {
        // The angle brackets are HTML entities so the placeholder shows inside the pre block.
        return "<pre>Usage: \n ?jobName=&ltjobName&gt </pre>";
    }
}
