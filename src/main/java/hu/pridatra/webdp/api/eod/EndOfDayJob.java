package hu.pridatra.webdp.api.eod;

/**
 * Runs custom code as an end of day job.
 */
public interface EndOfDayJob<T extends JobExecutionContext> {

    /**
     * Executes the job.
     *
     * @param executionContext the job execution context.
     * @return the number of processed items;
     */
    public long execute(T executionContext);
}
