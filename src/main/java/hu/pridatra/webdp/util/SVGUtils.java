package hu.pridatra.webdp.util;

import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGUtils {

    public static final Pattern VIEWBOX_PATTERN = Pattern.compile("viewBox=\"[- 0-9.]+\"");

    /**
     * Calculates the width/height aspect ratio from the viewBox attribute of the SVG content.
     * @param svgContent   the content of the svg file
     * @return aspect ratio
     */
    public static Float calculateAspectRatio(String svgContent){
        Matcher m = VIEWBOX_PATTERN.matcher(svgContent);
        if (!m.find()){
            throw new BaseException(new IllegalArgumentException("Cannot find viewBox attribute in context"));
        }
        String viewBox = m.group(0);
        // "viewBox="
        viewBox = viewBox.substring("viewBox=\"".length(), viewBox.length() -1 );
        String[] split = viewBox.split(" ");
        if (split.length != 4) {
            throw new BaseException(new IllegalArgumentException("The viewBox attribute is in wrong format!"));
        }
        BigDecimal width = new BigDecimal(split[2]);
        BigDecimal height = new BigDecimal(split[3]);
        return width.divide(height, 5, RoundingMode.HALF_UP).floatValue();
    }


    /**
     * On some UI screen the icon bar height is to be equal with default image height
     * so this utility returns the default value: this property is settable system level running the application.
     * @return  the default icon bar height, formed like '32px'
     */
    public static String getDefaultIconbarHeight() {
        SystemPropertyManager systemPropertyManager =
                (SystemPropertyManager) EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        Integer heightSize = systemPropertyManager.getPropertyValueAsInteger("wdp", "theme", "menuIconHeight");
        if (heightSize == null) {
            heightSize = Integer.valueOf(30);
        }
        return heightSize + "px";
    }
}
