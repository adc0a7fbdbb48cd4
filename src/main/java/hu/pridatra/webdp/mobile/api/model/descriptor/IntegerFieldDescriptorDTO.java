/*
 * Integer field descriptor that adds an array of divisors to the shared numeric bounds and
 * grouping flag.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class IntegerFieldDescriptorDTO extends AbstractNumberFieldDescriptorDTO<Integer> {

    private Integer[] divisors;

    /**
     * No constructor or method here assigns it, so objects built by these constructors report
     * false.
     */
    private boolean showSuggestions = false;

    public IntegerFieldDescriptorDTO() {
    }

    public IntegerFieldDescriptorDTO(Integer minValue, Integer maxValue, Integer dbLength,
                                     Boolean groupingEnabled,
                                     Integer[] divisors) {
        super(minValue, maxValue, dbLength, groupingEnabled);
        this.divisors = divisors;
    }

    public Integer[] getDivisors() {
        return divisors;
    }

    public boolean isShowSuggestions() {
        return showSuggestions;
    }
}
