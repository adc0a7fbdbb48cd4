package hu.pridatra.webdp.api.data.valueconverter;

/**
 * Conversion exception when a valid number is given by the user but the
 * currently valid scale can't compute the fraction.
 */
public class ScaleConversionException extends ValueConversionException {

    private Integer maxScale;
    
    public ScaleConversionException(Integer maxScale) {
        // The message is only the class name; callers read the allowed scale from getMaxScale.
        super(ScaleConversionException.class.getSimpleName());
        this.maxScale = maxScale;
    }
    
    public Integer getMaxScale() {
        return maxScale;
    }
    
}
