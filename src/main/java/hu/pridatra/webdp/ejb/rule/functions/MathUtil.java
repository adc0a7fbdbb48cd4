package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;

/**
 * Registered as "MathFunc". Every member is static, and the private constructor blocks instances.
 */
@RuleFunctionContainer(value = "MathFunc")
public class MathUtil {

    private MathUtil() {
    }

    /**
     * Kitevő függvény.
     *
     * @param a az 'e' alap kitevője
     * @return az e alapú kitevő függvény kiszámolt értéke
     */
    public static BigDecimal exp(@Param("a") BigDecimal a) {
        // Overflow gives Infinity, which BigDecimal.valueOf rejects with NumberFormatException;
        // exp(1000) does this. A null argument throws NullPointerException.
        return BigDecimal.valueOf(Math.exp(a.doubleValue()));
    }

    /**
     * Természetes alapú logaritmus művelet.
     *
     * @param a az 'a' érték
     * @return a természetes alapú logaritmus eredménye
     */
    public static BigDecimal ln(@Param("a") BigDecimal a) {
        // ln(0) is -Infinity and ln of a negative number is NaN. Both make BigDecimal.valueOf
        // throw NumberFormatException.
        return BigDecimal.valueOf(Math.log(a.doubleValue()));
    }

    /**
     * a = 10^x
     * <p/>
     * Pl.: log(10) = 1
     * <p/>
     *
     * @param a a kiindulási argumentum
     * @return az 'a' érték 10-es alapú logaritmusa
     */
    public static BigDecimal log(@Param("a") BigDecimal a) {
        // The same domain rule as ln applies: zero or negative input throws NumberFormatException.
        return BigDecimal.valueOf(Math.log10(a.doubleValue()));
    }

    /**
     * a^b
     * <p/>
     * Pl.: pow(5;3) = 125
     * <p/>
     *
     * @return 'a' a 'b'-edik hatványon
     */
    public static BigDecimal pow(@Param("a") BigDecimal a, @Param("b") BigDecimal b) {
        // BigDecimal.valueOf uses the double's decimal string form, as the other functions do.
        // NaN or infinite results throw NumberFormatException.
        return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
    }

    /**
     * @param a a számított api-jához szükséges paraméter
     * @return a-nak a négyzetgyöke
     */
    public static BigDecimal sqrt(@Param("a") BigDecimal a) {
        // A negative input yields NaN and so a NumberFormatException.
        return BigDecimal.valueOf(Math.sqrt(a.doubleValue()));
    }

    /**
     * @param params a számított api-jához szükséges paraméter
     * @return a paraméterként szolgáló stringek közül a legnagyobb érték
     */
    public static BigDecimal max(@Param("params") String[] params) {
        // An empty array returns null. On a tie the first value is kept, so "2.0","2.00" returns
        // 2.0 with its scale.
        BigDecimal maxValue = null;
        try {
            for (String param : params) {
                BigDecimal actValue = new BigDecimal(param);
                if (maxValue != null) {
                    if (maxValue.compareTo(actValue) < 0) {
                        maxValue = actValue;
                    }
                } else {
                    maxValue = actValue;
                }
            }
            return maxValue;
        } catch (NullPointerException e) {
            // A null array, a null element or an unparsable string all reach the caller as
            // BaseException.
            throw new BaseException(e);
        } catch (NumberFormatException e) {
            throw new BaseException(e);
        }
    }

    /**
     * @param params a számított api-jához szükséges paraméter
     * @return a paraméterként szolgáló számok közül a legnagyobb érték
     */
    public static BigDecimal max(@Param("params") Number[] params) {
        BigDecimal maxValue = null;
        try {
            for (Number param : params) {
                // Going through toString keeps a Double's decimal form, so 0.1 stays 0.1. A NaN
                // element fails to parse and is wrapped.
                BigDecimal actValue = new BigDecimal(param.toString());
                if (maxValue != null) {
                    if (maxValue.compareTo(actValue) < 0) {
                        maxValue = actValue;
                    }
                } else {
                    maxValue = actValue;
                }
            }
            return maxValue;
        } catch (NullPointerException e) {
            throw new BaseException(e);
        } catch (NumberFormatException e) {
            throw new BaseException(e);
        }
    }

    /**
     * @param params a számított api-jához szükséges paraméter
     * @return a paraméterként szolgáló stringek közül a legkisebb érték
     */
    public static BigDecimal min(@Param("params") String[] params) {
        // This mirrors max: an empty array gives null, ties keep the first value, and failures
        // become BaseException.
        BigDecimal minValue = null;
        try {
            for (String param : params) {
                BigDecimal actValue = new BigDecimal(param);
                if (minValue != null) {
                    if (minValue.compareTo(actValue) > 0) {
                        minValue = actValue;
                    }
                } else {
                    minValue = actValue;
                }
            }
            return minValue;
        } catch (NullPointerException e) {
            throw new BaseException(e);
        } catch (NumberFormatException e) {
            throw new BaseException(e);
        }
    }

    /**
     * @param params a számított api-jához szükséges paraméter
     * @return a paraméterként szolgáló számok közül a legkisebb érték
     */
    public static BigDecimal min(@Param("params") Number[] params) {
        BigDecimal minValue = null;
        try {
            for (Number param : params) {
                BigDecimal actValue = new BigDecimal(param.toString());
                if (minValue != null) {
                    if (minValue.compareTo(actValue) > 0) {
                        minValue = actValue;
                    }
                } else {
                    minValue = actValue;
                }
            }
            return minValue;
        } catch (NullPointerException e) {
            throw new BaseException(e);
        } catch (NumberFormatException e) {
            throw new BaseException(e);
        }
    }

    /**
     * @param params a számított api-jához szükséges paraméter
     * @return a paraméterként szolgáló nem null számok számtani összege
     */
    public static BigDecimal sum(@Param("params") Number[] params) {
        // Null elements are skipped and an empty array returns zero. A null array throws
        // NullPointerException, unwrapped.
        BigDecimal result = BigDecimal.ZERO;
        for (Number param : params) {
            if (param != null) {
                // Adding the toString forms is exact: 0.1 and 0.2 sum to 0.3, not
                // 0.30000000000000004.
                result = result.add(new BigDecimal(param.toString()));
            }
        }
        return result;
    }

    public static BigDecimal sum(@Param("params") String[] params) {
        BigDecimal result = BigDecimal.ZERO;
        for (String param : params) {
            // Entries accepted by StringUtils.isEmptyOrNullText are skipped. Other unparsable text
            // throws NumberFormatException directly, not wrapped as in max and min.
            if (!StringUtils.isEmptyOrNullText(param)) {
                result = result.add(new BigDecimal(param));
            }
        }
        return result;
    }
}
