/*
 * A layout element carrying a settable expand ratio as a BigDecimal.
 */
package hu.pridatra.webdp.model.visualelement;

import java.math.BigDecimal;

public interface UserExpandableLayout {

	BigDecimal getUserExpandRatio();

	void setUserExpandRatio(BigDecimal value);

}
